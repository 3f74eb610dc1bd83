/*
 * Turns an encrypted configuration envelope into a validated RemoteConfiguration. decode first
 * checks the outer JSON for its exact field set and fixed header values. It then derives a
 * per-envelope AES key from the master key and salt, authenticates and decrypts the ciphertext
 * with AES-GCM under a fixed associated-data string, and passes the plaintext JSON to
 * parseDocument. parseDocument validates each section and supplies defaults for the optional ones,
 * using parseReplacements and normalizedNodeHost for the server host map. Every failed check
 * throws, and once derived, the key and the plaintext are zeroed in finally blocks.
 */
package com.zalmerex.vpn.data


import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The primary constructor validates nothing; only instances built through decode have passed
 * parseDocument's checks.
 */
data class RemoteConfiguration(
    val origins: List<URI>,
    val siteKey: String?,
    val website: URI,
    val crispWebsiteId: String?,
    val showsShadowsocks: Boolean,
    val showsAutoSelect: Boolean,
    val showsFallback: Boolean,
    val hiddenNodeIds: Set<String>,
    val serverReplacements: Map<String, String>,
    val androidUpdate: ClientUpdate?
) {
    /**
     * Null when no chat website id was configured; otherwise the id, already lowercased by
     * parseDocument, is appended to a fixed embed URL.
     */
    val crispUrl: String?
        get() = crispWebsiteId?.let { "https://go.crisp.chat/chat/embed/?website_id=$it" }

    /**
     * Replaces the generated data-class toString, so printing the object never exposes origins,
     * keys or ids.
     */
    override fun toString(): String = "RemoteConfiguration(redacted)"

    companion object {
        private const val FORMAT = "outline-mao.sky"
        private const val ALG = "A256GCM-HKDF-SHA256"
        private const val KID = "mao-sky-2026-08-v1"
        /**
         * GCM authenticates this string along with the ciphertext, so decryption fails unless the
         * envelope was sealed with this exact format, version, algorithm and key id text.
         */
        private const val AAD = "outline-mao.sky|1|A256GCM-HKDF-SHA256|mao-sky-2026-08-v1"
        private const val MAX_DOCUMENT_BYTES = 64 * 1024
        const val MAX_ENVELOPE_BYTES = 128 * 1024
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
         */
        const val CACHE_MILLIS = 24L * 60 * 60 * 1000
        private val ENVELOPE_FIELDS = setOf(
            "format", "v", "alg", "kid", "salt", "nonce", "ciphertext", "tag"
        )
        private val CRISP_ID = Regex(
            "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"
        )
        private val DOMAIN_LABEL = Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")

        fun decode(bytes: ByteArray, masterKey: ByteArray): RemoteConfiguration {
            require(bytes.size in 1..MAX_ENVELOPE_BYTES && masterKey.size == 32)
            val envelope = JSONObject(bytes.decodeToString(throwOnInvalidSequence = true))
            // The key set must equal ENVELOPE_FIELDS exactly, so a missing field and an extra
            // field both fail.
            require(envelope.keys().asSequence().toSet() == ENVELOPE_FIELDS)
            require(envelope.string("format") == FORMAT && envelope.get("v") == 1)
            require(envelope.string("alg") == ALG && envelope.string("kid") == KID)
            // Sizes are exact: a 16-byte salt, a 12-byte nonce and a 16-byte tag matching the
            // 128-bit tag length below, with 1 byte to 64 KiB of ciphertext.
            val salt = envelope.bytes("salt", 16..16)
            val nonce = envelope.bytes("nonce", 12..12)
            val tag = envelope.bytes("tag", 16..16)
            val ciphertext = envelope.bytes("ciphertext", 1..MAX_DOCUMENT_BYTES)
            // Per-envelope key derived from the master key and salt; wiped after use.
            val key = GatewayCrypto.deriveConfigKey(masterKey, salt)
            val plaintext = try {
                Cipher.getInstance("AES/GCM/NoPadding").run {
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                    updateAAD(AAD.encodeToByteArray())
                    // The JCE GCM decryptor expects the tag after the ciphertext, hence the
                    // concatenation; a wrong key, nonce or AAD, or any altered byte, makes doFinal
                    // throw instead of returning data.
                    doFinal(ciphertext + tag)
                }
            } finally {
                key.fill(0)
            }
            return try {
                val document = JSONObject(
                    plaintext.decodeToString(throwOnInvalidSequence = true)
                )
                parseDocument(document)
            } finally {
                plaintext.fill(0)
            }
        }

        /**
         * A null from string fails requireNotNull, and a decoded length outside size fails
         * require, both as IllegalArgumentException.
         */
        private fun JSONObject.bytes(field: String, size: IntRange): ByteArray {
            val value = GatewayCrypto.decode(requireNotNull(string(field)))
            require(value.size in size)
            return value
        }

        @Throws(URISyntaxException::class, JSONException::class)
        private fun parseDocument(document: JSONObject): RemoteConfiguration {
            require(document.get("config_version") == 1)
            require(document.string("panel_type") == "v2board")
            val domains = document.getJSONArray("domains")
            // Accepts one to eight domains; distinct then drops repeated origins, keeping the
            // first-seen order.
            require(domains.length() in 1..8)
            val origins = (0 until domains.length())
                .map { validatedOrigin(domains.get(it) as String) }
                .distinct()

            val contact = document.getJSONObject("contact")
            val website = safeHttps(requireNotNull(contact.string("website")))
            // An id that is blank after trimming counts as absent; otherwise it must have the
            // 8-4-4-4-12 hex shape in either case.
            val crispWebsiteId = contact.string("crisp_website_id")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.also { require(CRISP_ID.matches(it)) }

            // The gateway section is optional, but when it is present it must yield a site key, or
            // requireNotNull throws.
            val siteKey = document.optionalObject("gateway")?.let {
                requireNotNull(validSiteKey(it.string("site_key")))
            }

            val visibility = document.optionalObject("node_visibility")
            val hiddenNodeIds = visibility?.let {
                // Prefers hidden_node_ids, then hiddenNodeIds; if neither is present the result is
                // an empty set.
                val array = it.optJSONArray("hidden_node_ids")
                    ?: it.optJSONArray("hiddenNodeIds") ?: JSONArray()
                require(array.length() <= 2_000)
                (0 until array.length()).map { index ->
                    val value = array.get(index) as String
                    // Each id must be non-blank, at most 512 UTF-8 bytes and free of control
                    // characters; toSet merges duplicates.
                    require(value.isNotBlank() && value.encodeToByteArray().size <= 512)
                    require(value.none(Char::isISOControl))
                    value
                }.toSet()
            } ?: emptySet()

            val servers = document.optionalObject("server_replace")?.parseReplacements().orEmpty()

            val android = document.optJSONObject("update")
                ?.optJSONObject("latest")
                ?.optJSONObject("android")

            return RemoteConfiguration(
                origins = origins,
                siteKey = siteKey,
                website = website,
                crispWebsiteId = crispWebsiteId?.lowercase(),
                showsShadowsocks = visibility?.flag("show_ss_nodes") ?: true,
                showsAutoSelect = visibility?.flag("show_auto_select") ?: true,
                showsFallback = visibility?.flag("show_fallback") ?: true,
                hiddenNodeIds = hiddenNodeIds,
                serverReplacements = servers,
                androidUpdate = ClientUpdate.decode(android)
            )
        }

        private fun JSONObject.parseReplacements(): Map<String, String> {
            // Replacements are ignored entirely unless the enabled flag is explicitly true.
            if (flag("server_replace_enabled") != true) return emptyMap()
            // length also counts the flag and comment keys, so the limit is 1,024 keys of any
            // kind.
            require(length() <= 1_024)
            val result = linkedMapOf<String, String>()
            keys().forEach { key ->
                if (key == "server_replace_enabled" || key.startsWith("_comment")) return@forEach
                val source = requireNotNull(normalizedNodeHost(key))
                val target = requireNotNull(normalizedNodeHost(requireNotNull(string(key))))
                // Two keys that normalize to the same host, such as "Node.Example." and
                // "node.example", make put return the earlier target and fail.
                require(result.put(source, target) == null)
            }
            return result.toMap()
        }

        @Throws(JSONException::class)
        private fun JSONObject.optionalObject(key: String): JSONObject? =
            if (isNull(key)) null else getJSONObject(key)

        fun normalizedNodeHost(value: String): String? {
            // Trims, lowercases and drops one trailing dot, so " Host.Example. " becomes
            // "host.example".
            val host = value.trim().lowercase().removeSuffix(".")
            if (host.isEmpty() || host.length > 253) return null
            // A colon means an IPv6 literal: the text may contain only hex digits, colons and
            // dots, and it must parse to an Inet6Address, otherwise the result is null.
            if (host.contains(':')) {
                if (!host.matches(Regex("[0-9a-f:.]+"))) return null
                val address = runCatching { InetAddress.getByName(host) }.getOrNull()
                return host.takeIf { address is Inet6Address }
            }
            // Every dot-separated label must be 1 to 63 lowercase letters or digits, with hyphens
            // allowed only inside, so "a..b" fails on its empty label.
            host.split('.').forEach { label ->
                if (!label.matches(DOMAIN_LABEL)) return null
            }
            return host
        }
    }
}

fun validMasterKey(value: String): ByteArray? {
    val key = value.trim()
    if (key.length != 43) return null
    return runCatching { GatewayCrypto.decode(key) }.getOrNull()
}

fun validSiteKey(value: String?): String? {
    val key = value?.trim() ?: return null
    if (key.length !in 1..512 || key.any(Char::isISOControl)) return null
    val bytes = key.encodeToByteArray()
    return try {
        key.takeIf { bytes.size <= 512 }
    } finally {
        bytes.fill(0)
    }
}

fun safeHttps(raw: String): URI {
    val text = raw.trim()
    require(text.encodeToByteArray().size in 1..2048)
    val uri = URI(text)
    require(uri.scheme.equals("https", true) && uri.host.isNullOrBlank().not() && uri.rawUserInfo == null)
    if (uri.port != -1) require(uri.port in 1..65535)
    return uri
}

fun validatedOrigin(raw: String): URI {
    val origin = safeHttps(raw)
    val path = origin.path.orEmpty()
    val rawPath = origin.rawPath.orEmpty()
    require(origin.rawQuery == null && origin.rawFragment == null)
    require(!path.contains('\\'))
    require(path.split('/').none { it == "." || it == ".." })
    require(!rawPath.lowercase().let { it.contains("%2f") || it.contains("%5c") })
    val host = origin.host.lowercase()
    val port = if (origin.port == -1 || origin.port == 443) "" else ":${origin.port}"
    return URI("https://$host$port${origin.rawPath.orEmpty().trimEnd('/')}")
}
