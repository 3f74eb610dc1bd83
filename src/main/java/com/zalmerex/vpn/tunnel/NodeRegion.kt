/*
 * Infers a two-letter region code for a proxy node from its tags and name, and strips a leading
 * flag emoji for display. code tries each tag first, then the name's flag prefix, then country and
 * city names, then a bare letter code in the label. displayName reuses the same flag pattern.
 * Every lookup table is built once, on first use of the object, from the JVM's ISO country list.
 * Inputs are NFKC-normalized before matching, so full-width letters and punctuation compare as
 * ASCII.
 */
package com.zalmerex.vpn.tunnel

import java.text.Normalizer
import java.util.Locale

object NodeRegion {
    private const val REGIONAL_INDICATOR_A = 0x1F1E6

    /**
     * Every code this object returns is checked against this set, which adds EU and XK to the ISO
     * list.
     */
    private val regions = Locale.getISOCountries().toSet() + setOf("EU", "XK")
    private val regionLocales = regions.associateWith { Locale.Builder().setRegion(it).build() }
    /**
     * Maps three-letter codes to two-letter ones, such as "JPN" to "JP". runCatching drops regions
     * whose isO3Country throws, and "UK" is added by hand because it has no three-letter entry.
     */
    private val aliases = regionLocales.mapNotNull { (code, locale) ->
        locale.runCatching { isO3Country }.getOrNull()
            ?.takeIf { it.length == 3 }
            ?.let { it to code }
    }.toMap() + ("UK" to "GB")

    private val locations = listOf(
        "HK" to listOf("中国香港", "中國香港", "香港", "hong kong", "hongkong", "china hong kong"),
        "MO" to listOf("中国澳门", "中國澳門", "澳门", "澳門", "macao", "macau"),
        "TW" to listOf(
            "中国台湾", "中國台灣", "中國臺灣", "台湾", "台灣", "臺灣", "台北", "臺北",
            "高雄", "taiwan", "taipei", "kaohsiung"
        ),
        "JP" to listOf("日本", "东京", "東京", "大阪", "名古屋", "japan", "tokyo", "osaka", "nagoya"),
        "SG" to listOf("新加坡", "狮城", "獅城", "singapore"),
        "KR" to listOf(
            "韩国", "韓國", "首尔", "首爾", "釜山", "south korea", "korea", "seoul", "busan"
        ),
        "US" to listOf(
            "美国", "美國", "洛杉矶", "洛杉磯", "纽约", "紐約", "西雅图", "芝加哥", "硅谷",
            "united states", "america", "los angeles", "new york", "seattle", "chicago",
            "san jose", "san francisco", "dallas", "ashburn"
        ),
        "GB" to listOf("英国", "英國", "伦敦", "倫敦", "united kingdom", "britain", "london", "manchester"),
        "DE" to listOf("德国", "德國", "法兰克福", "法蘭克福", "germany", "frankfurt", "berlin"),
        "FR" to listOf("法国", "法國", "巴黎", "france", "paris"),
        "NL" to listOf("荷兰", "荷蘭", "阿姆斯特丹", "netherlands", "amsterdam"),
        "CA" to listOf("加拿大", "多伦多", "多倫多", "温哥华", "溫哥華", "canada", "toronto", "vancouver", "montreal"),
        "AU" to listOf("澳大利亚", "澳大利亞", "澳洲", "悉尼", "雪梨", "墨尔本", "australia", "sydney", "melbourne"),
        "NZ" to listOf("新西兰", "新西蘭", "紐西蘭", "奥克兰", "奧克蘭", "new zealand", "auckland"),
        "MY" to listOf("马来西亚", "馬來西亞", "吉隆坡", "malaysia", "kuala lumpur"),
        "TH" to listOf("泰国", "泰國", "曼谷", "thailand", "bangkok"),
        "VN" to listOf("越南", "河内", "河內", "胡志明", "vietnam", "hanoi", "ho chi minh"),
        "ID" to listOf("印度尼西亚", "印度尼西亞", "印尼", "雅加达", "雅加達", "indonesia", "jakarta"),
        "IN" to listOf("印度", "孟买", "孟買", "新德里", "india", "mumbai", "delhi"),
        "PH" to listOf("菲律宾", "菲律賓", "马尼拉", "馬尼拉", "philippines", "manila"),
        "RU" to listOf("俄罗斯", "俄羅斯", "莫斯科", "russia", "moscow"),
        "TR" to listOf("土耳其", "伊斯坦布尔", "伊斯坦堡", "turkey", "turkiye", "istanbul"),
        "AE" to listOf("阿联酋", "阿聯酋", "迪拜", "杜拜", "united arab emirates", "dubai"),
        "ES" to listOf("西班牙", "马德里", "馬德里", "spain", "madrid", "barcelona"),
        "IT" to listOf("意大利", "義大利", "米兰", "米蘭", "italy", "milan", "rome"),
        "CH" to listOf("瑞士", "苏黎世", "蘇黎世", "switzerland", "zurich"),
        "SE" to listOf("瑞典", "斯德哥尔摩", "斯德哥爾摩", "sweden", "stockholm"),
        "FI" to listOf("芬兰", "芬蘭", "赫尔辛基", "赫爾辛基", "finland", "helsinki"),
        "PL" to listOf("波兰", "波蘭", "华沙", "華沙", "poland", "warsaw"),
        "BR" to listOf("巴西", "圣保罗", "聖保羅", "brazil", "sao paulo"),
        "CN" to listOf("中国大陆", "中國大陸", "中国", "中國", "北京", "上海", "广州", "廣州", "深圳",
            "mainland china", "china", "beijing", "shanghai", "guangzhou", "shenzhen")
    )

    /**
     * Country display names in English, simplified Chinese and traditional Chinese, lowercased.
     * These match only when they are the whole text. If two regions share a name, the later entry
     * wins in toMap.
     */
    private val countryNames = regionLocales.flatMap { (code, locale) ->
        listOf(Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE)
            .map { displayLocale -> locale.getDisplayCountry(displayLocale).normalizeWidth().lowercase(Locale.ROOT) to code }
    }.toMap()
    /**
     * Each name maps to exactly one code. If a name appeared under two codes, only the later one
     * would be kept.
     */
    private val locationCodes = locations.flatMap { (code, names) -> names.map { it to code } }.toMap()
    // Longest names first; non-ASCII names are matched without word boundaries.
    private val locationPattern = Regex(locationCodes.keys.sortedByDescending { it.length }.joinToString("|") {
        val escaped = Regex.escape(it)
        // The text is lowercased before matching, so [a-z] guards are enough: "india" matches in
        // "india-01" but not in "indiana". Because alternation tries longer names first, "中国香港"
        // yields HK rather than CN.
        if (it.any { char -> char.code >= 128 }) escaped else "(?<![a-z])$escaped(?![a-z])"
    })
    /**
     * Strips a "country:" or "region =" style prefix, case-insensitively.
     */
    private val tagPrefix = Regex(
        """^(?:country|region|location|国家|國家|地区|地區)\s*[:=]\s*""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 1 captures two regional indicators. The trailing class consumes separators, dashes and
     * closing brackets, so displayName can cut the whole decoration in one substring.
     */
    private val flagPrefix = Regex(
        """^\s*[\[({【（]?\s*([\x{1F1E6}-\x{1F1FF}]{2})[\s·|:：\p{Pd}\])}】）]*"""
    )
    /**
     * Accepts two or three uppercase letters standing alone. Lowercase codes count only before an
     * underscore, hyphen or digit: "jp-01" yields "jp", but "tokyo" yields nothing.
     */
    private val codeInLabel = Regex("""(?<![A-Za-z0-9])(?:[A-Z]{2,3}|[a-z]{2,3}(?=[_\-0-9]))(?![A-Za-z])""")
    /**
     * These codes spell common words, so labelCode accepts them only when the match starts the
     * label and is followed by a digit or one of -, _ or /.
     */
    private val ordinaryWords = setOf("AD", "AI", "AS", "BY", "DO", "IN", "IS", "IT", "ME", "NO", "SS", "TO")
    private val serviceTags = setOf("AI", "SS", "IP", "DNS")

    fun code(name: String, tags: List<String>): String? {
        tags.firstNotNullOfOrNull(::tagCode)?.let { return it }
        val normalizedName = name.normalizeWidth()
        return flagCode(normalizedName) ?: locationCode(normalizedName) ?: labelCode(normalizedName, prefixOnly = false)
    }

    /**
     * Returns the name unchanged if it has no flag prefix, if the indicators form no known region,
     * or if only blank text would remain.
     */
    fun displayName(name: String): String =
        flagPrefix.find(name)?.let { match ->
            if (flagCode(match) == null) name
            else name.substring(match.range.last + 1).ifBlank { name }
        } ?: name

    private fun tagCode(raw: String): String? {
        val value = raw.normalizeWidth().trim()
        val prefix = tagPrefix.find(value)
        val stripped = if (prefix != null) value.substring(prefix.range.last + 1) else value
        val normalized = stripped.uppercase(Locale.ROOT)
        // A bare service tag such as "AI" gives null for that tag. A prefixed one like "region:
        // AI" is still resolved.
        if (prefix == null && normalized in serviceTags) return null
        return flagCode(stripped) ?: normalizedCode(normalized) ?: locationCode(stripped)
            ?: labelCode(stripped, prefixOnly = true)
    }

    private fun flagCode(value: String): String? =
        flagPrefix.find(value)?.let(::flagCode)

    // Maps a pair of regional indicator symbols to its two-letter region code.
    private fun flagCode(match: MatchResult): String? {
        val indicator = match.groupValues[1]
        val first = indicator.codePointAt(0)
        // Each indicator is a surrogate pair, so charCount is needed to find the second one. For
        // example, U+1F1EF minus 0x1F1E6 is 9, giving 'J', and U+1F1F5 gives 'P', so the result is
        // "JP".
        val second = indicator.codePointAt(Character.charCount(first))
        val code = charArrayOf(
            ('A'.code + first - REGIONAL_INDICATOR_A).toChar(),
            ('A'.code + second - REGIONAL_INDICATOR_A).toChar()
        ).concatToString()
        return code.takeIf { it in regions }
    }

    private fun locationCode(value: String): String? {
        val text = value.trim().lowercase(Locale.ROOT)
        // An exact country name is tried first. Otherwise the earliest location match in the text
        // decides the code.
        return countryNames[text] ?: locationPattern.find(text)?.value?.let(locationCodes::get)
    }

    private fun labelCode(value: String, prefixOnly: Boolean): String? {
        for (match in codeInLabel.findAll(value)) {
            if (prefixOnly && match.range.first != 0) continue
            val candidate = match.value.uppercase(Locale.ROOT)
            if (candidate in serviceTags) continue
            val code = normalizedCode(candidate) ?: continue
            // For "IT-01", IT is accepted because it starts the label and is followed by a hyphen.
            // In "Fast IN node", IN is skipped.
            val leadsLabel = match.range.first == 0 && value.getOrNull(match.range.last + 1)?.let {
                it.isDigit() || it in "-_/"
            } == true
            if (code in ordinaryWords && !leadsLabel) continue
            return code
        }
        return null
    }

    private fun normalizedCode(value: String): String? =
        aliases[value]?.takeIf { it in regions } ?: value.takeIf { it in regions }

    /**
     * NFKC folds full-width forms, such as "ＪＰ" to "JP" and "：" to ":".
     */
    private fun String.normalizeWidth(): String = Normalizer.normalize(this, Normalizer.Form.NFKC)
}
