/*
 * Validates one update entry read from JSON and picks the Android update from a gateway config,
 * falling back to a given update when needed. decode keeps an entry only if its version parses as
 * a ClientVersion and its URL is https, has a host and has no user info. resolveAndroidUpdate
 * reads the config with the given authorization and, on SIGN_IN_REQUIRED, reads it again without
 * one. It returns the fallback on a listed failure, on a config that is not a JSON object, or on a
 * missing or invalid android entry.
 */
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
            // The version is only checked here; the trimmed text is kept as given, not normalized.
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

suspend fun resolveAndroidUpdate(
    ossUpdate: ClientUpdate?,
    authorization: String? = null,
    readGatewayConfig: suspend (String?) -> Any?
): ClientUpdate? {
    val config = try {
        try {
            readGatewayConfig(authorization)
        } catch (error: ServiceException) {
            // The retry without authorization applies only when a token was sent; any other
            // problem goes on to the outer handler.
            if (authorization == null || error.problem != ServiceProblem.SIGN_IN_REQUIRED) throw error
            readGatewayConfig(null)
        }
    } catch (error: ServiceException) {
        // With no fallback update every service error is rethrown, including the listed ones.
        if (ossUpdate != null && error.problem in gatewayUpdateFallbackProblems) return ossUpdate
        throw error
    }
    if (config !is JSONObject) {
        if (ossUpdate != null) return ossUpdate
        throw ServiceException(ServiceProblem.INVALID_DATA)
    }
    val android = config
        .optJSONObject("versions")
        ?.optJSONObject("android")
    return ClientUpdate.decode(android) ?: ossUpdate
}

private val gatewayUpdateFallbackProblems = setOf(
    ServiceProblem.NOT_CONNECTED,
    ServiceProblem.UNTRUSTED_RESPONSE,
    ServiceProblem.INVALID_DATA,
    ServiceProblem.REJECTED
)
