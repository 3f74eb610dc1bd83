/*
 * Validates loosely typed checkout JSON values. Text is trimmed and size-limited, numbers must be
 * exact integers or bounded decimals, and payment links must end as https URIs. Helpers return
 * null for unusable input, while the JSONObject readers throw ServiceException with INVALID_DATA.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal
import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

internal fun Any?.checkoutText(maxBytes: Int): String? {
    val value = (this as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // The limit counts UTF-8 bytes, not characters. Any control character left after trimming
    // rejects the value.
    if (value.any(Char::isISOControl) || value.toByteArray().size > maxBytes) return null
    return value
}

internal fun Any?.orderNumber(): String? = checkoutText(128)

private fun Any?.asDecimal(): BigDecimal? {
    if (this !is Number && this !is String) return null
    return toString().trim().toBigDecimalOrNull()
}

internal fun Any?.exactLong(): Long? {
    val decimal = asDecimal() ?: return null
    // Values with a fraction or beyond the Long range give null; "12.0" passes as 12, but "12.5"
    // does not.
    return runCatching { decimal.longValueExact() }.getOrNull()
}

internal fun Any?.positiveInt(): Int? {
    val value = exactLong() ?: return null
    return value.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt()
}

internal fun JSONObject.moneyCents(field: String, default: Long? = null): Long {
    val raw = opt(field)
    // The fallback applies only when a default is given. Otherwise absent, null, blank, negative
    // or non-integer values throw.
    if (default != null && (raw == null || raw == JSONObject.NULL || (raw is String && raw.isBlank()))) {
        return default
    }
    val value = raw.exactLong()
    return value?.takeIf { it >= 0 } ?: invalidCheckoutData()
}

internal fun JSONObject.numberOrDefault(field: String, default: BigDecimal): BigDecimal {
    val raw = opt(field)
    if (raw == null || raw == JSONObject.NULL || (raw is String && raw.isBlank())) return default
    val value = raw.asDecimal() ?: invalidCheckoutData()
    // Scale must lie in -32..32 and precision must be at most 38 digits, so "1e40" (scale -40) is
    // rejected.
    if (value.scale() !in -32 until 33 || value.precision() > 38) invalidCheckoutData()
    return value
}

internal fun Any?.isCheckoutFlagTrue(): Boolean {
    // Numbers and numeric strings equal to one, such as "1.00", also count as true.
    return this == true || (this is String && equals("true", ignoreCase = true)) ||
        asDecimal()?.compareTo(BigDecimal.ONE) == 0
}

// Relative payment links are resolved against the base, and only safe https results are returned.
internal fun Any?.paymentUri(base: String? = null): URI? {
    val raw = checkoutText(4096) ?: return null
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    if (uri.isAbsolute) return uri.takeIf(URI::isSafeCheckoutHttps)
    if (uri.rawAuthority != null || uri.toString().startsWith("//")) return null
    val origin = base.checkoutText(4096)?.let { runCatching { URI(it) }.getOrNull() } ?: return null
    return origin.takeIf(URI::isSafeCheckoutHttps)?.resolve(uri)?.takeIf(URI::isSafeCheckoutHttps)
}

private fun URI.isSafeCheckoutHttps(): Boolean {
    return scheme.equals("https", ignoreCase = true) && !host.isNullOrBlank() && rawUserInfo == null &&
        (port == -1 || port in 1..0xFFFF)
}

// Checks the raw and the URL-decoded text for the token; undecodable text counts as exposing it.
internal fun String.exposesAuthorization(token: String): Boolean {
    val decoded = runCatching {
        // Plus signs are escaped first so that decoding keeps them literal instead of turning them
        // into spaces.
        URLDecoder.decode(replace("+", "%2B"), Charsets.UTF_8.name())
    }.getOrElse { return true }
    return listOf(this, decoded).any { candidate ->
        if (token.length >= 16) {
            candidate.contains(token)
        } else {
            candidate.split(urlComponentSeparators).any { it == token }
        }
    }
}

private val urlComponentSeparators = Regex("[/?&=#]")

internal fun invalidCheckoutData(): Nothing = throw ServiceException(ServiceProblem.INVALID_DATA)
