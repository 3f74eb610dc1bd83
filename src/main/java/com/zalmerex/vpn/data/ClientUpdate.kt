package com.zalmerex.vpn.data

import java.net.URI

import org.json.JSONObject

data class ClientUpdate(
    val version: String,
    val url: String
) {
    companion object {
        fun decode(release: JSONObject?): ClientUpdate? {
            if (release == null) return null
            val version = release.optString("version").trim()
            ClientVersion.parse(version) ?: return null
            val url = (release.string("url") ?: return null)
                .let { runCatching { URI(it.trim()) }.getOrNull() } ?: return null
            if (!url.scheme.equals("https", true) ||
                url.host.isNullOrBlank() ||
                url.rawUserInfo != null
            ) return null
            return ClientUpdate(version, url.toASCIIString())
        }
    }
}
