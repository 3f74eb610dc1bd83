/*
 * Turns a quick-login link into a one-time website sign-in URL. websiteHandoffProof takes the
 * verify token from the fragment of an HTTPS link. exchangeWebsiteHandoff then POSTs that token as
 * JSON to /api/mobileHandoff on the website's host and builds a /#app-login/ URL from the returned
 * ticket. Any mismatch gives null rather than an exception, and tokens or tickets containing the
 * authorization string are refused.
 */
package com.zalmerex.vpn.data

import java.io.IOException
import java.net.CookieHandler
import java.net.URI
import java.net.URL
import java.net.URLConnection
import org.json.JSONException
import org.json.JSONObject

private val quickLoginFragment = Regex("/login\\?verify=([A-Za-z0-9_-]{16,128})(?:&redirect=dashboard)?")
private val websiteTicket = Regex("[A-Za-z0-9_-]{43}")
private const val WEBSITE_RESPONSE_LIMIT = 4096

internal fun websiteHandoffProof(quickLogin: Any?, authorization: String): String? {
    val raw = quickLogin as? String ?: return null
    val redirect = runCatching { safeHttps(raw) }.getOrNull() ?: return null
    if (redirect.rawQuery != null) return null
    val fragment = redirect.rawFragment ?: return null
    // matchEntire rejects any extra text, so the only suffix allowed is "&redirect=dashboard".
    return quickLoginFragment.matchEntire(fragment)?.groupValues?.get(1)
        ?.takeIf { !it.contains(authorization) }
}

internal fun exchangeWebsiteHandoff(
    website: URI,
    proof: String,
    authorization: String,
    userAgent: String,
    open: (URL) -> URLConnection,
): String? {
    if (CookieHandler.getDefault() != null) return null
    // Only the host and port of website are kept, and a port of -1 means the default HTTPS port.
    val api = URI("https", null, website.host, website.port, "/api/mobileHandoff", null, null)
    val body = JSONObject().put("proof", proof).toString().encodeToByteArray()
    return try {
        with(newHttpsConnection(api, userAgent, open)) {
            try {
                // Overall time budget for reading the response body.
                val deadline = System.nanoTime() + 8_000_000_000L
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setFixedLengthStreamingMode(body.size)
                outputStream.use { it.write(body) }
                if (responseCode != 200) return null
                val mediaType = contentType?.substringBefore(';')?.trim()
                // A missing Content-Length reads as -1 and passes this check, so readLimited with
                // the same limit still bounds the body.
                if (!mediaType.equals("application/json", true) || contentLengthLong > WEBSITE_RESPONSE_LIMIT) return null
                val bytes = inputStream.use { it.readLimited(WEBSITE_RESPONSE_LIMIT, deadline) }
                val ticket = try {
                    JSONObject(bytes.decodeToString(throwOnInvalidSequence = true)).string("ticket")
                } finally {
                    bytes.fill(0)
                }
                // A valid ticket is exactly 43 characters from the URL-safe set and must differ
                // from the proof.
                if (ticket == null || !websiteTicket.matches(ticket) || ticket == proof || ticket.contains(authorization)) return null
                api.resolve("/#app-login/$ticket").toASCIIString()
            } finally {
                disconnect()
            }
        }
    } catch (error: IOException) {
        null
    } catch (error: JSONException) {
        null
    } finally {
        body.fill(0)
    }
}
