/*
 * Sends JSON API calls as signed, encrypted envelopes posted over HTTPS, then checks the signature
 * on each reply and decrypts it. request checks the call and builds a plaintext payload holding
 * the caller's fields, the path, the method and an optional credential. It then tries each origin
 * in turn through attempt, which makes one round trip and either returns data, throws a final
 * ServiceException or throws the internal RetryableFailure. open checks a reply's shape and
 * signature before decrypting it. One key, derived from siteKey, signs and encrypts every request
 * and verifies every reply.
 *
 * Builds HTTPS connections with fixed timeouts, no caching, no redirect following and JSON
 * headers, and reads bodies into memory under a byte cap. The opener function supplies the
 * connection, and the cast throws ClassCastException for a non-HTTPS URL.
 */
package com.zalmerex.vpn.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * connect builds the connection from the full request URI and user agent, and any IOException it
 * throws counts as a connection failure.
 */
internal class EncryptedGateway(
    private val origins: List<URI>,
    siteKey: String,
    private val userAgent: String,
    private val connect: (URI, String) -> HttpsURLConnection,
) {
    /**
     * Derived once and shared by sign, encrypt and decrypt for every request and reply.
     */
    private val key = GatewayCrypto.siteKey(siteKey)

    fun request(
        path: String,
        method: String,
        parameters: JSONObject,
        authorization: String?,
        responseLimit: Int = DEFAULT_LIMIT,
    ): Any? {
        val normalizedMethod = method.uppercase(Locale.ROOT)
        // These checks throw IllegalArgumentException rather than ServiceException, so callers see
        // programming errors apart from service problems.
        require(normalizedMethod in METHODS)
        require(path.length in 1..256 && path.split('/').all(GatewayCrypto::isBase64Url))
        require(responseLimit in 1..MAX_OUTER_BYTES)
        val payload = JSONObject()
            .apply {
                parameters.keys().forEach {
                    // Reserved keys are refused so caller parameters can never override the
                    // routing fields or the credential written below.
                    require(it !in RESERVED_FIELDS)
                    put(it, parameters.get(it))
                }
                put("_path", path)
                put("_method", normalizedMethod)
                authorization?.let { put("auth_data", normalizedAuthorization(it)) }
            }
            .toString()
            .toByteArray()
        try {
            // The check sits inside try so that the finally block still zeroes the payload.
            if (payload.size > DEFAULT_LIMIT) throw ServiceException(ServiceProblem.INVALID_DATA)
            val idempotent = normalizedMethod == "GET"
            var lastFailure = ServiceException(ServiceProblem.NOT_CONNECTED)
            for (origin in origins) {
                // With several origins, a non-GET call first sends a fixed GET probe, so an origin
                // that cannot be reached is skipped before the real request ever leaves.
                if (origins.size > 1 && !idempotent) {
                    try {
                        attempt(origin, AVAILABILITY_PAYLOAD, false, false, DEFAULT_LIMIT)
                    } catch (failure: RetryableFailure) {
                        lastFailure = failure.serviceError
                        continue
                    }
                }
                try {
                    return attempt(origin, payload, authorization != null, path == LOGIN_PATH, responseLimit)
                } catch (failure: RetryableFailure) {
                    // A POST that failed after its body may have been written is not repeated on
                    // another origin; only GET, or a failure marked preRequest, moves on.
                    if (!idempotent && !failure.preRequest) throw failure.serviceError
                    lastFailure = failure.serviceError
                }
            }
            // An empty origins list never enters the loop and ends with NOT_CONNECTED.
            throw lastFailure
        } finally {
            payload.fill(0)
        }
    }

    private fun attempt(
        origin: URI,
        payload: ByteArray,
        authenticated: Boolean,
        login: Boolean,
        responseLimit: Int,
    ): Any? {
        // A fresh random path per attempt is bound into both the encryption context and the
        // signature, and open checks the reply against that same path.
        val id = GatewayCrypto.encode(GatewayCrypto.randomBytes(48))
        val path = "/newapi/$id"
        val timestamp = Instant.now().epochSecond.toString()
        val nonce = GatewayCrypto.encode(GatewayCrypto.randomBytes(16))
        val payloadContext = GatewayCrypto.context(path, timestamp, nonce)
        val requestPayload = GatewayCrypto.encrypt(key, payload, payloadContext)
        val envelope = GatewayCrypto.outerEnvelope(timestamp, nonce, requestPayload)
        if (envelope.size > DEFAULT_LIMIT) throw ServiceException(ServiceProblem.INVALID_DATA)
        val signature = GatewayCrypto.sign(key, path, timestamp, nonce, envelope)
        val connection = try {
            connect(URI("${origin.toASCIIString()}$path"), userAgent)
        } catch (exception: IOException) {
            throw RetryableFailure(
                ServiceProblem.NOT_CONNECTED,
                exception is UnknownHostException || exception is ConnectException ||
                    exception is NoRouteToHostException,
            )
        }
        // The deadline starts once the connection exists and limits the whole body read.
        val responseDeadline = System.nanoTime() + RESPONSE_TIME_NANOS
        // Once the body write has started the server may have seen the request.
        var requestSent = false
        val responseCode: Int
        val encrypted: ByteArray
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-ZalmeRex-Encrypted", "1")
            connection.setRequestProperty("X-ZalmeRex-Timestamp", timestamp)
            connection.setRequestProperty("X-ZalmeRex-Nonce", nonce)
            connection.setRequestProperty("X-ZalmeRex-Signature", signature)
            // The flag is set before the write, so an IOException during the write counts as
            // possibly delivered.
            connection.outputStream.use {
                requestSent = true
                it.write(envelope)
            }
            responseCode = connection.responseCode
            // Redirects are treated as an unreachable origin rather than followed.
            if (responseCode in 300..399) throw RetryableFailure(ServiceProblem.NOT_CONNECTED)
            // Error statuses still carry a signed envelope; a missing stream becomes empty bytes,
            // which open rejects, giving UNTRUSTED_RESPONSE.
            val stream = if (responseCode >= 400) connection.errorStream else connection.inputStream
            encrypted = try {
                stream?.use { it.readLimited(responseLimit, responseDeadline) } ?: ByteArray(0)
            } catch (_: ResponseTooLarge) {
                // An oversized 429 reply is final and never retried on another origin.
                if (responseCode == 429) throw ServiceException(ServiceProblem.UNTRUSTED_RESPONSE)
                throw RetryableFailure(ServiceProblem.INVALID_DATA)
            }
        } catch (exception: IOException) {
            // preRequest is true only when nothing was sent and the error is a lookup, connect or
            // route failure.
            throw RetryableFailure(
                ServiceProblem.NOT_CONNECTED,
                !requestSent && (exception is UnknownHostException || exception is ConnectException ||
                    exception is NoRouteToHostException),
            )
        } finally {
            connection.disconnect()
        }
        val response = try {
            open(path, encrypted)
        } catch (_: Exception) {
            // A 429 whose body cannot be verified is final; other unverifiable replies may be
            // retried.
            if (responseCode == 429) throw ServiceException(ServiceProblem.UNTRUSTED_RESPONSE)
            throw RetryableFailure(ServiceProblem.UNTRUSTED_RESPONSE)
        }
        // A missing ok flag makes the reply INVALID_DATA.
        val ok = response.flag("ok") ?: throw RetryableFailure(ServiceProblem.INVALID_DATA)
        if (ok) {
            // ok true under a non-2xx status is treated as inconsistent.
            if (responseCode !in 200..299) throw RetryableFailure(ServiceProblem.INVALID_DATA)
            // Absent or JSON null data is invalid; otherwise any JSON value is returned as is.
            return response.opt("data")?.takeUnless { it == JSONObject.NULL }
                ?: throw RetryableFailure(ServiceProblem.INVALID_DATA)
        }
        val code = response.string("code")
        // Order matters: on the login path no credential is sent, so AUTH_INVALID falls through to
        // INVALID_LOGIN below.
        if (authenticated && code == "AUTH_INVALID") {
            throw ServiceException(ServiceProblem.SIGN_IN_REQUIRED)
        }
        if (code == "RATE_LIMITED") throw ServiceException(ServiceProblem.RATE_LIMITED)
        if (login && code in LOGIN_REJECTIONS) {
            throw ServiceException(ServiceProblem.INVALID_LOGIN)
        }
        // For example, 502 with GATEWAY_ERROR retries: a GET moves to the next origin, while a
        // POST throws, because preRequest is false.
        if ((responseCode == 408 || responseCode in 500..599) && code in RETRYABLE_CODES) {
            throw RetryableFailure(ServiceProblem.NOT_CONNECTED)
        }
        // For example, 200 with ok false gives INVALID_DATA, and 403 gives REJECTED.
        throw ServiceException(
            if (responseCode in 400..599) ServiceProblem.REJECTED else ServiceProblem.INVALID_DATA
        )
    }

    private fun open(path: String, response: ByteArray): JSONObject {
        // Any exception here or below is caught by attempt and becomes UNTRUSTED_RESPONSE.
        val body = JSONObject(response.decodeToString(throwOnInvalidSequence = true))
        val timestamp = requireNotNull(body.string("ts"))
        val nonce = requireNotNull(body.string("nonce"))
        val payload = requireNotNull(body.string("payload"))
        val signature = requireNotNull(body.string("sig"))
        // v must be the integer 1; the string "1" fails this check.
        require(body.get("v") == 1 && timestamp.length in 1..16 && timestamp.all { it in '0'..'9' })
        require(nonce.length == 22 && GatewayCrypto.isBase64Url(nonce))
        require(payload.length <= GatewayCrypto.MAX_ENCODED_BYTES && GatewayCrypto.isBase64Url(payload))
        require(Regex("[0-9a-fA-F]{64}").matches(signature))
        // The expected signature is recomputed over the path this client sent, so a reply meant
        // for another request id fails.
        val expected = GatewayCrypto.sign(
            key,
            path,
            timestamp,
            nonce,
            GatewayCrypto.outerEnvelope(timestamp, nonce, payload),
        ).toByteArray()
        // The hex is lowercased first, and MessageDigest.isEqual compares the two byte arrays in
        // constant time.
        require(
            MessageDigest.isEqual(
                expected,
                signature.lowercase(Locale.ROOT).toByteArray(),
            )
        )
        // The context uses the reply's own timestamp and nonce with the request path.
        val plaintext = GatewayCrypto.decrypt(
            key,
            payload,
            GatewayCrypto.context(path, timestamp, nonce),
        )
        try {
            return JSONObject(plaintext.decodeToString(throwOnInvalidSequence = true))
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Only used inside this class; serviceError is what request finally throws.
     */
    private class RetryableFailure(
        problem: ServiceProblem,
        val preRequest: Boolean = false,
    ) : Exception() {
        val serviceError = ServiceException(problem)
    }

    companion object {
        /**
         * request compares the path to this value to enable the login-rejection mapping.
         */
        const val LOGIN_PATH = "passport/auth/login"
        const val MAX_OUTER_BYTES = 8_389_632
        /**
         * Caps outgoing plaintext and envelopes, probe replies and the default response size.
         */
        private const val DEFAULT_LIMIT = 2_097_152
        private const val RESPONSE_TIME_NANOS = 18_000_000_000L
        private val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE")
        private val RESERVED_FIELDS = setOf("auth_data", "_path", "_method")
        private val LOGIN_REJECTIONS = setOf("AUTH_INVALID", "AUTH_BUSINESS_ERROR", "VALIDATION_ERROR")
        /**
         * The null entry matches a reply that has no code.
         */
        private val RETRYABLE_CODES = setOf(null, "UPSTREAM_ERROR", "GATEWAY_ERROR")
        private val AVAILABILITY_PAYLOAD =
            """{"_path":"guest/comm/config","_method":"GET"}""".encodeToByteArray()

        /**
         * For example, "  bearer abc123xyz " becomes "abc123xyz", because the prefix match ignores
         * case and removes seven characters.
         */
        fun normalizedAuthorization(value: String): String {
            var credential = value.trim()
            if (credential.startsWith("Bearer ", ignoreCase = true)) {
                credential = credential.substring(7).trim()
            }
            if (!isCredential(credential, 8192)) throw ServiceException(ServiceProblem.INVALID_DATA)
            return credential
        }
        /**
         * Only printable ASCII from 33 to 126 is allowed, so any space left inside the credential
         * makes it fail.
         */
        fun isCredential(value: String, maxLength: Int): Boolean =
            value.length in 1..maxLength && value.all { it.code in 33..126 }
    }
}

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
