/*
 * Builds HTTPS connections with fixed timeouts, no caching, no redirect following and JSON
 * headers, and reads bodies into memory under a byte cap. The opener function supplies the
 * connection, and the cast throws ClassCastException for a non-HTTPS URL.
 */
package com.zalmerex.vpn.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLConnection

import javax.net.ssl.HttpsURLConnection

internal fun newHttpsConnection(
    uri: URI,
    userAgent: String? = null,
    open: (URL) -> URLConnection,
) = (open(uri.toURL()) as HttpsURLConnection).apply {
    connectTimeout = 10_000
    readTimeout = 12_000
    useCaches = false
    instanceFollowRedirects = false
    setRequestProperty("Accept", "application/json")
    setRequestProperty("Cache-Control", "no-cache")
    userAgent?.let { setRequestProperty("User-Agent", it) }
}

internal fun InputStream.readLimited(limit: Int, deadline: Long? = null): ByteArray {
    val output = ByteArrayOutputStream(minOf(limit, 16 * 1024))
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        // The deadline is an absolute System.nanoTime value, and the subtract-and-compare form
        // stays correct across nanoTime overflow.
        if (deadline != null && System.nanoTime() - deadline >= 0) {
            throw SocketTimeoutException()
        }
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        // The limit is checked before writing, so the output never holds more than limit bytes.
        if (read > limit - output.size()) throw ResponseTooLarge()
        output.write(buffer, 0, read)
    }
}
