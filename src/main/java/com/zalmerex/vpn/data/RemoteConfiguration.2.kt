package com.zalmerex.vpn.data

import java.net.URI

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
