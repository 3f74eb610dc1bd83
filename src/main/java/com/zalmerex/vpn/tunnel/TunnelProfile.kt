/*
 * Turns a YAML proxy subscription into a list of TunnelNode entries and cleaned proxy definitions,
 * then renders per-node core configuration YAML from them. parse checks the input size, loads it
 * with restricted SnakeYAML options and filters each proxy. Each kept proxy is renamed to a
 * generated core name, and a second definition is added when its server has a replacement host.
 * Rules and optional host pins are collected from the same document. The resulting instance is
 * immutable: configuration and probeConfiguration only read the stored definitions, name maps,
 * rules and hosts and serialize them through a size-capped buffer that is zeroed after use.
 */
package com.zalmerex.vpn.tunnel

import com.zalmerex.vpn.data.RouteMode
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.IDN
import java.net.InetAddress
import java.util.Locale
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * The constructor is private, so instances come only from parse. Node ids are the subscription's
 * proxy names, coreNames maps each id to its generated name, and originalNames holds entries only
 * for nodes whose server was replaced.
 */
class TunnelProfile private constructor(
    val nodes: List<TunnelNode>,
    private val definitions: List<Map<String, Any?>>,
    private val coreNames: Map<String, String>,
    private val originalNames: Map<String, String>,
    private val rules: List<String>,
    private val hosts: Map<String, List<String>>
) {
    /**
     * Returns null for any id that parse did not accept.
     */
    internal fun coreName(nodeId: String): String? = coreNames[nodeId]
    /**
     * Non-null only for replaced nodes; it names the copy that still connects to the
     * subscription's own server.
     */
    internal fun originalName(nodeId: String): String? = originalNames[nodeId]

    /**
     * Matches against the generated core names, since parse overwrote every definition's name
     * field, so a subscription name returns null. The output holds the one definition plus at most
     * one host pin for its server.
     */
    internal fun probeConfiguration(name: String): ByteArray? {
        val definition = definitions.firstOrNull { it["name"] == name } ?: return null
        val server = definition["server"]
        val pinnedHosts = hosts.filterKeys { it == server }
        return serialize(mapOf("proxy" to definition, "hosts" to pinnedHosts))
    }

    internal fun configuration(
        nodeId: String,
        mode: RouteMode,
        bootstrapDns: List<String>,
        useOriginal: Boolean = false
    ): ByteArray {
        // Throws IllegalArgumentException for an unknown id, or with useOriginal for a node that
        // had no replacement.
        val selected = requireNotNull(if (useOriginal) originalName(nodeId) else coreName(nodeId))
        // An empty bootstrap list falls back to two public resolvers, used for the default,
        // proxy-server and direct nameserver roles alike.
        val dns = bootstrapDns.ifEmpty { listOf("1.1.1.1", "8.8.8.8") }
        // The linked map keeps insertion order in the dumped YAML. The single GLOBAL group lists
        // the selected name first, then every core and original name, and distinct drops the
        // repeat of the selected one.
        val config = linkedMapOf<String, Any?>(
            "mode" to if (mode == RouteMode.GLOBAL) "global" else "rule",
            "allow-lan" to false,
            "bind-address" to "",
            "log-level" to "silent",
            "ipv6" to true,
            "find-process-mode" to "off",
            "profile" to mapOf("store-selected" to false, "store-fake-ip" to false),
            "proxies" to definitions,
            "proxy-groups" to listOf(
                mapOf(
                    "name" to "GLOBAL",
                    "type" to "select",
                    "default-selected" to selected,
                    "proxies" to (listOf(selected) + coreNames.values + originalNames.values).distinct()
                )
            ),
            "rules" to rules,
            "dns" to mapOf(
                "enable" to true,
                "ipv6" to true,
                "enhanced-mode" to "fake-ip",
                "fake-ip-range" to "",
                "fake-ip-range6" to "",
                "fake-ip-filter" to listOf("localhost", "*.localhost", "*.local"),
                "default-nameserver" to dns,
                "proxy-server-nameserver" to dns,
                "direct-nameserver" to dns,
                "nameserver" to listOf("", "")
            )
        )
        // hosts is empty unless parse ran with useSubscriptionHosts, so the key is then left out
        // entirely.
        if (hosts.isNotEmpty()) {
            config["hosts"] = hosts
        }
        return serialize(config)
    }

    /**
     * Dumps in block style through a UTF-8 writer into the capped buffer. toByteArray returns a
     * copy, and the finally block zeroes the internal array whether the dump succeeded or the size
     * cap threw.
     */
    private fun serialize(config: Map<String, Any?>): ByteArray {
        val options = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        }
        val output = ConfigurationOutput()
        try {
            // Closing the writer through use flushes its pending encoded bytes into output before
            // toByteArray reads them.
            OutputStreamWriter(output, Charsets.UTF_8).use { Yaml(options).dump(config, it) }
            return output.toByteArray()
        } finally {
            output.wipe()
        }
    }

    /**
     * Overrides growth so that every replaced array is zeroed and the total never passes
     * MAX_CONFIG_BYTES.
     */
    private class ConfigurationOutput : ByteArrayOutputStream(1024) {
        override fun write(value: Int) {
            ensure(1)
            super.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            ensure(length)
            super.write(bytes, offset, length)
        }

        /**
         * Grows buf before the superclass writes, so the superclass finds enough room and never
         * reallocates by itself. Example: with a 1024-byte buffer, count 1000 and a 100-byte
         * write, required is 1100, and the new size is max(1100, min(2048, 8 MiB)) = 2048.
         */
        private fun ensure(length: Int) {
            val required = count + length
            if (required > MAX_CONFIG_BYTES) {
                throw TunnelProfileException()
            }
            if (required <= buf.size) {
                return
            }
            val old = buf
            // coerceAtLeast covers a single write larger than double the current size.
            buf = old.copyOf(required.coerceAtLeast(minOf(old.size * 2, MAX_CONFIG_BYTES)))
            old.fill(0)
        }

        /**
         * reset only sets count to zero, so the array is cleared first.
         */
        fun wipe() {
            buf.fill(0)
            reset()
        }
    }

    companion object {
        /**
         * MAX_BYTES limits the input's UTF-8 size and SnakeYAML's code point count,
         * MAX_CONFIG_BYTES limits rendered output, and MAX_NODES limits the raw proxies list
         * before any filtering.
         */
        private const val MAX_BYTES = 2 * 1024 * 1024
        private const val MAX_CONFIG_BYTES = 8 * 1024 * 1024
        private const val MAX_NODES = 2000

        /**
         * hiddenNodeIds are subscription names to skip. Replacements map one server host to
         * another after both sides are normalized, and pairs that fail normalization are dropped.
         * useSubscriptionHosts enables host pinning from the document's hosts section.
         */
        fun parse(
            yaml: String,
            hiddenNodeIds: Set<String> = emptySet(),
            showsShadowsocks: Boolean = true,
            replacements: Map<String, String> = emptyMap(),
            useSubscriptionHosts: Boolean = false
        ): TunnelProfile {
            if (!validYamlSize(yaml)) {
                throw TunnelProfileException()
            }
            // Rejects duplicate keys and recursive keys and disables aliases for collections,
            // which bounds the expansion a small document could cause.
            val options = LoaderOptions().apply {
                isAllowDuplicateKeys = false
                allowRecursiveKeys = false
                maxAliasesForCollections = 0
                nestingDepthLimit = 24
                codePointLimit = MAX_BYTES
            }
            // SafeConstructor builds only standard YAML types. A parse error or a root that is not
            // a map both end in the exception.
            val document = try {
                Yaml(SafeConstructor(options)).load<Any?>(yaml) as? Map<*, *>
            } catch (_: RuntimeException) {
                null
            } ?: throw TunnelProfileException()
            // A missing proxies list raises the same flagged exception as a document with no
            // usable node.
            val rawProxies = document["proxies"] as? List<*> ?: throw TunnelProfileException(true)
            if (rawProxies.size > MAX_NODES) {
                throw TunnelProfileException()
            }

            val nodes = mutableListOf<TunnelNode>()
            val definitions = mutableListOf<Map<String, Any?>>()
            val coreNames = mutableMapOf<String, String>()
            val originalNames = mutableMapOf<String, String>()
            val usedServers = mutableSetOf<String>()
            // One budget serves all proxies, so its node count is shared across the whole list.
            val budget = TreeBudget()
            val exactReplacements = replacements.entries
                .mapNotNull { entry ->
                    val original = normalizedHost(entry.key) ?: return@mapNotNull null
                    normalizedHost(entry.value)?.let { original to it }
                }
                .toMap()

            // Entries with a missing or mistyped field are skipped silently. The port may be an
            // integer or a numeric string, so "443" becomes 443.
            for (entry in rawProxies) {
                val proxy = entry as? Map<*, *> ?: continue
                val name = proxy["name"] as? String ?: continue
                val type = (proxy["type"] as? String ?: continue).lowercase()
                val rawServer = proxy["server"] as? String ?: continue
                val server = normalizedHost(rawServer) ?: continue
                val port = when (val value = proxy["port"]) {
                    is Int -> value
                    is String -> value.toIntOrNull()
                    else -> null
                } ?: continue

                // name in coreNames catches a repeat of an already accepted name. Reserved names
                // are compared after uppercasing, so "direct" is rejected too.
                if (name.isBlank() || !safeText(name, 512) || name.uppercase(Locale.ROOT) in reserved ||
                    name in coreNames || name in hiddenNodeIds ||
                    type !in protocols || (type == "ss" && !showsShadowsocks) ||
                    port !in 1..65535
                ) {
                    continue
                }

                @Suppress("UNCHECKED_CAST")
                val sanitized = budget.sanitize(proxy) as? MutableMap<String, Any?> ?: continue
                // Numbering counts accepted nodes only, so the third accepted proxy becomes
                // zalmerex-node-3 even if earlier entries were skipped.
                val coreName = "zalmerex-node-${nodes.size + 1}"
                sanitized["name"] = coreName
                sanitized["type"] = type
                sanitized["port"] = port
                sanitized["server"] = server

                // A replacement that equals the server itself is ignored.
                val replacement = exactReplacements[server]?.takeIf { it != server }
                if (replacement == null) {
                    definitions.add(sanitized)
                } else {
                    val subscriptionName = "$coreName-original"
                    // replaceServer works on its own copy, so sanitized still holds the original
                    // server when directCopy is taken from it. Both hosts go into usedServers for
                    // pinning.
                    definitions.add(replaceServer(sanitized, server, replacement))
                    val directCopy = sanitized.toMutableMap()
                    directCopy["name"] = subscriptionName
                    definitions.add(directCopy)
                    originalNames[name] = subscriptionName
                    usedServers.add(replacement)
                }
                usedServers.add(server)
                // Takes up to 24 tags plus tag, country and region, where non-strings and nulls
                // fall out through filterIsInstance. Example: tags [a, b], tag "a" and country
                // "NL" give [a, b, country:NL].
                val labels = ((proxy["tags"] as? List<*>)?.take(24).orEmpty() + listOf(proxy["tag"]) +
                    listOf("country", "region").mapNotNull { key ->
                        (proxy[key] as? String)?.let { "$key:$it" }
                    })
                    .filterIsInstance<String>()
                    .filter { safeText(it, 128) }
                    .distinct()
                // The subscription name is passed twice.
                nodes.add(TunnelNode(name, name, type, labels))
                coreNames[name] = coreName
            }
            // Also reached when every entry was filtered out.
            if (nodes.isEmpty()) {
                throw TunnelProfileException(true)
            }
            return TunnelProfile(
                nodes = nodes,
                definitions = definitions,
                coreNames = coreNames,
                originalNames = originalNames,
                rules = managedRules(document),
                hosts = if (useSubscriptionHosts) hostPins(document["hosts"], usedServers) else emptyMap()
            )
        }

        // Rejects NUL, lone surrogates and input whose UTF-8 size exceeds
        // MAX_BYTES before SnakeYAML parses it.
        private fun validYamlSize(yaml: String): Boolean {
            // UTF-8 never needs fewer bytes than UTF-16 chars, so this cheap check already rules
            // out inputs that are too long.
            if (yaml.length > MAX_BYTES) return false
            var index = 0
            var bytes = 0
            while (index < yaml.length) {
                val point = yaml.codePointAt(index)
                // codePointAt yields a surrogate value only for an unpaired surrogate; a valid
                // pair gives one supplementary code point.
                if (point == 0 || point in 0xD800..0xDFFF) return false
                // Uses the UTF-8 width per code point: "é" counts 2, "€" counts 3 and an emoji
                // counts 4.
                bytes += when {
                    point <= 0x7F -> 1
                    point <= 0x7FF -> 2
                    point <= 0xFFFF -> 3
                    else -> 4
                }
                if (bytes > MAX_BYTES) return false
                index += Character.charCount(point)
            }
            return true
        }

        /**
         * The char-length test runs first, so oversized strings are never encoded. The byte test
         * then catches multibyte text within the char limit.
         */
        private fun safeText(value: String, maxBytes: Int): Boolean =
            value.length <= maxBytes && value.none { it.isISOControl() } &&
                value.encodeToByteArray().size <= maxBytes

        /**
         * Maps each of the first 512 proxy groups to its sole member, and groups with several
         * members are ignored. The result starts with localRules, copies valid rules with resolved
         * targets, stops at the first valid MATCH, and otherwise ends with MATCH,GLOBAL, so it
         * always ends with a MATCH rule.
         */
        private fun managedRules(document: Map<*, *>): List<String> {
            val groups = ((document["proxy-groups"] as? List<*>)?.take(512).orEmpty())
                .mapNotNull { entry ->
                    val group = entry as? Map<*, *> ?: return@mapNotNull null
                    val name = group["name"] as? String ?: return@mapNotNull null
                    val target = (group["proxies"] as? List<*>)?.singleOrNull() as? String ?: return@mapNotNull null
                    name to target
                }
                .toMap()
            val result = localRules.toMutableList()
            val source = (document["rules"] as? List<*>)?.take(12_000).orEmpty()
            for (entry in source) {
                val rule = entry as? String ?: continue
                if (!safeText(rule, 1024)) continue
                val fields = rule.split(',').map { it.trim() }
                // split always returns at least one element, so fields[0] exists even for an empty
                // rule.
                val kind = fields[0].uppercase()
                if (kind == "MATCH") {
                    if (fields.size != 2 || fields[1].isEmpty()) continue
                    result.add("MATCH," + ruleTarget(groups, fields[1]))
                    return result
                }
                // Unknown kinds, wrong field counts, empty fields, a fourth field other than
                // no-resolve and bad arguments all drop the rule. Example:
                // "DST-PORT,443,Proxy,no-resolve" is kept with its target resolved.
                if (kind !in ruleKinds || fields.size !in 3..4 || fields[1].isEmpty() ||
                    fields[2].isEmpty() || (fields.size == 4 && !fields[3].equals("no-resolve", true)) ||
                    !validRuleArgument(kind, fields[1])
                ) continue
                val suffix = if (fields.size == 4) ",no-resolve" else ""
                result.add("$kind,${fields[1]},${ruleTarget(groups, fields[2])}$suffix")
            }
            result.add("MATCH,GLOBAL")
            return result
        }

        /**
         * Follows single-member groups until a name is not a group or repeats. Example: A→B and
         * B→direct gives DIRECT, while the cycle A→B, B→A stops at A. Anything other than the
         * three built-in targets, including proxy names, becomes GLOBAL.
         */
        private fun ruleTarget(groups: Map<String, String>, start: String): String {
            val seen = mutableSetOf<String>()
            var target = start
            while (seen.add(target)) {
                target = groups[target] ?: break
            }
            return target.uppercase().takeIf { it in setOf("DIRECT", "REJECT", "REJECT-DROP") } ?: "GLOBAL"
        }

        private fun validRuleArgument(kind: String, value: String): Boolean = when (kind) {
            "NETWORK" -> value.equals("tcp", true) || value.equals("udp", true)
            "SRC-PORT", "DST-PORT" -> value.split('/').all { port ->
                val bounds = port.split('-').map { it.toIntOrNull() ?: -1 }
                // A port list such as "80/443-445" passes. "445-443" fails on order, and "0" or a
                // non-number fails on range.
                bounds.size in 1..2 && bounds.all { it in 1..65535 } && bounds.first() <= bounds.last()
            }
            "IP-CIDR", "SRC-IP-CIDR", "IP-CIDR6" -> {
                // A colon in the address part marks IPv6. IP-CIDR and IP-CIDR6 must match their
                // family, while SRC-IP-CIDR accepts either.
                val fields = value.split('/')
                val maximum = if (fields.first().contains(':')) 128 else 32
                fields.size == 2 && literalAddress(fields[0]) != null &&
                    fields[1].toIntOrNull()?.let { it in 0..maximum } == true &&
                    !(kind == "IP-CIDR6" && maximum != 128) && !(kind == "IP-CIDR" && maximum != 32)
            }
            else -> true
        }

        // Points the definition at the replacement server while keeping the
        // original host name for TLS and transport host headers.
        private fun replaceServer(
            definition: Map<String, Any?>,
            original: String,
            replacement: String
        ): MutableMap<String, Any?> {
            // The TLS name comes from servername, then server-name, then the original host, and it
            // is written only where the field is missing or blank.
            val result = definition.toMutableMap()
            result["server"] = replacement
            val type = definition["type"]
            val sni = definition["servername"] as? String
                ?: definition["server-name"] as? String
                ?: original
            val tls = definition["tls"] == true || definition["reality-opts"] != null
            if (type in setOf("trojan", "anytls", "hysteria", "hysteria2", "tuic") ||
                (type == "http" && tls)
            ) {
                if (result["sni"] !is String || (result["sni"] as String).isBlank()) {
                    result["sni"] = sni
                }
            } else if (tls && (result["servername"] !is String || (result["servername"] as String).isBlank())) {
                result["servername"] = result["sni"] as? String ?: sni
            }

            // Nested option maps are copied before they are changed, so the unreplaced definition
            // sharing them stays as it was. A Host header is added only when no header named host
            // exists in any letter case.
            val network = (result["network"] as? String)?.lowercase()
            if (network == "ws") {
                @Suppress("UNCHECKED_CAST")
                val options = ((result["ws-opts"] as? Map<*, *>) ?: emptyMap<String, Any?>())
                    .toMutableMap() as MutableMap<String, Any?>
                @Suppress("UNCHECKED_CAST")
                val headers = ((options["headers"] as? Map<*, *>) ?: emptyMap<String, Any?>())
                    .toMutableMap() as MutableMap<String, Any?>
                if (headers.keys.none { it is String && it.equals("host", ignoreCase = true) }) {
                    headers["Host"] = original
                }
                options["headers"] = headers
                result["ws-opts"] = options
            } else if (network == "xhttp") {
                @Suppress("UNCHECKED_CAST")
                val options = ((result["xhttp-opts"] as? Map<*, *>) ?: emptyMap<String, Any?>())
                    .toMutableMap() as MutableMap<String, Any?>
                if (options["host"] !is String || (options["host"] as String).isBlank()) {
                    options["host"] = original
                }
                result["xhttp-opts"] = options
            }
            return result
        }

        /**
         * A key must normalize to a dotted name that is not an address. The value must be a string
         * or a list of 1 to 16 strings, and one non-string item drops the key. Keys that normalize
         * to the same host more than once, such as Example.com and example.com, are dropped by the
         * groupBy and singleOrNull steps.
         */
        private fun hostPins(raw: Any?, used: Set<String>): Map<String, List<String>> {
            val source = raw as? Map<*, *> ?: return emptyMap()
            if (source.size > 2048) return emptyMap()
            val replacements = source.mapNotNull { (key, value) ->
                val host = normalizedHost(key as? String ?: return@mapNotNull null)
                    ?.takeIf { '.' in it && literalAddress(it) == null } ?: return@mapNotNull null
                when (value) {
                    is String -> host to listOf(value.trim())
                    is List<*> -> value.takeIf { it.size in 1..16 }
                        ?.map { it as? String ?: return@mapNotNull null }
                        ?.map { it.trim() }
                        ?.let { host to it }
                    else -> null
                }
            }.groupBy({ it.first }, { it.second }).mapNotNull { (host, candidates) ->
                candidates.singleOrNull()?.let { host to it }
            }.toMap()
            val pins = linkedMapOf<String, List<String>>()
            for (start in used) {
                val seen = mutableSetOf<String>()
                var current = start
                while (seen.size < 8 && seen.add(current)) {
                    val targets = replacements[current] ?: break
                    val literals = targets.mapNotNull { literalAddress(it) }
                    if (literals.size == targets.size) {
                        pins[start] = literals.distinct()
                        break
                    }
                    current = targets.singleOrNull()?.let { normalizedHost(it) } ?: break
                }
            }
            return pins
        }

        /**
         * Address literals come back in canonical form. Other input goes through IDN with STD3
         * rules, loses a trailing dot, is lowercased and has its label lengths checked, so
         * "Bücher.Example." becomes "xn--bcher-kva.example".
         */
        private fun normalizedHost(value: String): String? {
            if (!safeText(value, 253) || value.any { it.isWhitespace() }) return null
            literalAddress(value)?.let { return it }
            return try {
                IDN.toASCII(value.removeSuffix("."), IDN.USE_STD3_ASCII_RULES)
                    .lowercase()
                    .takeIf { it.length in 1..253 && it.split('.').all { label -> label.length in 1..63 } }
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        private fun literalAddress(value: String): String? {
            if (value.length <= 15 && value.all { it in '0'..'9' || it == '.' }) {
                val fields = value.split('.')
                if (fields.size == 4 && fields.all { (it.toIntOrNull() ?: -1) in 0..255 }) {
                    return fields.joinToString(".") { it.toInt().toString() }
                }
            }
            if (!value.contains(':') || value.length > 45 || value.any {
                    it.lowercaseChar() !in "0123456789abcdef:."
                }
            ) return null
            return try {
                InetAddress.getByName(value).hostAddress?.substringBefore('%')
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Each visited value costs one unit. Reaching depth 20 or running out of budget aborts the
         * whole parse rather than one proxy. Long or NUL-bearing strings, null and unsupported
         * values, non-string or unsafe keys and denied fields are all dropped.
         */
        private class TreeBudget {
            private var remaining = 100_000

            fun sanitize(value: Any?, depth: Int = 0): Any? {
                if (depth >= 20 || remaining-- <= 0) throw TunnelProfileException()
                return when (value) {
                    is String -> value.takeIf { it.length <= 16 * 1024 && !it.contains('\u0000') }
                    is Number, is Boolean -> value
                    is List<*> -> value.mapNotNull { sanitize(it, depth + 1) }
                    is Map<*, *> -> value.mapNotNull { (key, item) ->
                        val name = key as? String ?: return@mapNotNull null
                        if (!safeText(name, 1024) || name.lowercase() in deniedProxyFields) return@mapNotNull null
                        val clean = sanitize(item, depth + 1)
                        if (clean == null) null else name to clean
                    }.toMap(linkedMapOf())
                    else -> null
                }
            }
        }

        private val protocols = setOf(
            "ss", "", "vmess", "vless", "trojan", "hysteria", "hysteria2",
            "tuic", "anytls", "wireguard", "socks5", "http"
        )
        /**
         * Removed at every nesting depth, since sanitize applies this check to nested maps too.
         */
        private val deniedProxyFields = setOf(
            "dialer-proxy", "interface-name", "routing-mark", "ip-version",
            "client-cert", "client-key", "certificate", "private-key-path",
            "certificate-path", "client-cert-path", "client-key-path"
        )
        /**
         * Compared against uppercased proxy names and never assigned to a node.
         */
        private val reserved = setOf(
            "GLOBAL", "DIRECT", "REJECT", "REJECT-DROP", "PASS", "PASS-RULE", "COMPATIBLE"
        )
        /**
         * The only rule kinds copied from a subscription; rules of any other kind except MATCH are
         * dropped.
         */
        private val ruleKinds = setOf(
            "DOMAIN", "DOMAIN-SUFFIX", "DOMAIN-KEYWORD", "IP-CIDR", "IP-CIDR6",
            "SRC-IP-CIDR", "SRC-PORT", "DST-PORT", "NETWORK"
        )
        /**
         * Placed before the subscription's rules, so loopback, private and link-local traffic goes
         * direct first.
         */
        private val localRules = listOf(
            "DOMAIN,localhost,DIRECT", "DOMAIN-SUFFIX,local,DIRECT",
            "IP-CIDR,127.0.0.0/8,DIRECT,no-resolve",
            "IP-CIDR,10.0.0.0/8,DIRECT,no-resolve",
            "IP-CIDR,172.16.0.0/12,DIRECT,no-resolve",
            "IP-CIDR,192.168.0.0/16,DIRECT,no-resolve",
            "IP-CIDR,169.254.0.0/16,DIRECT,no-resolve",
            "IP-CIDR6,::1/128,DIRECT,no-resolve",
            "IP-CIDR6,fc00::/7,DIRECT,no-resolve",
            "IP-CIDR6,fe80::/10,DIRECT,no-resolve"
        )
    }
}
