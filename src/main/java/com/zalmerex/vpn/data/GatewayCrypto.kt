/*
 * Implements the gateway's message crypto: strict unpadded base64url, SHA-256 and HMAC-SHA256
 * helpers, an HMAC request signature, and XChaCha20-Poly1305 sealing inside a base64url JSON
 * envelope. Both encrypt and decrypt go through xChaCha, which derives a subkey with a local
 * HChaCha20 and passes it to the platform's ChaCha20-Poly1305 cipher. Intermediate key material is
 * zeroed in finally blocks.
 *
 * Typed JSONObject lookups that return null when a key is missing or has the wrong type; integer
 * also parses trimmed numeric strings.
 */
package com.zalmerex.vpn.data


import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

internal object GatewayCrypto {
    private const val ALGORITHM = "xchacha20poly1305-ietf"
    private const val POLY1305_TAG_BYTES = 16
    const val MAX_ENCODED_BYTES = 8 * 1024 * 1024
    private const val MAX_PLAINTEXT_BYTES = 4 * 1024 * 1024
    private val siteKeyContext = "OutSkyApi/v1\u0000".encodeToByteArray()
    private val random = SecureRandom()

    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun decode(value: String): ByteArray {
        // Only the unpadded URL alphabet is accepted, and a length of 4n+1 cannot come from whole
        // bytes. The re-encode check rejects non-canonical input: "QR" decodes to the same byte
        // 0x41 as "QQ" but encodes back as "QQ".
        require(isBase64Url(value) && value.length % 4 != 1)
        return Base64.getUrlDecoder().decode(value).also {
            require(encode(it) == value)
        }
    }

    fun isBase64Url(value: String): Boolean =
        value.isNotEmpty() && value.all {
            it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-'
        }

    fun randomBytes(length: Int): ByteArray = ByteArray(length).also(random::nextBytes)

    /**
     * Hashes the context prefix followed by the UTF-8 value, and zeroes the temporary byte copy
     * even if hashing throws.
     */
    fun siteKey(value: String): ByteArray {
        val bytes = value.encodeToByteArray()
        return try {
            MessageDigest.getInstance("SHA-256").run {
                update(siteKeyContext)
                digest(bytes)
            }
        } finally {
            bytes.fill(0)
        }
    }

    fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)

    fun hmac(key: ByteArray, payload: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(payload)
        }

    /**
     * HKDF-shaped with SHA-256: extract uses the salt as the HMAC key, then a single expand block
     * hashes the label plus counter 0x01, giving 32 bytes.
     */
    fun deriveConfigKey(masterKey: ByteArray, salt: ByteArray): ByteArray {
        val extracted = hmac(salt, masterKey)
        return try {
            hmac(
                extracted,
                "outline-mao.sky/v1/a256gcm".encodeToByteArray() + byteArrayOf(0x01),
            )
        } finally {
            extracted.fill(0)
        }
    }

    /**
     * Signs the newline-joined method, path, timestamp, nonce and lowercase hex SHA-256 of the
     * body, and returns 64 lowercase hex characters.
     */
    fun sign(key: ByteArray, path: String, timestamp: String, nonce: String, body: ByteArray): String =
        hex(hmac(
            key,
            "${context(path, timestamp, nonce)}\n${hex(sha256(body))}".encodeToByteArray(),
        ))

    fun context(path: String, timestamp: String, nonce: String) = "POST\n$path\n$timestamp\n$nonce"

    /**
     * Values are inserted without JSON escaping, so callers must pass strings free of quotes and
     * backslashes.
     */
    fun outerEnvelope(timestamp: String, nonce: String, payload: String) =
        "{\"v\":1,\"ts\":\"$timestamp\",\"nonce\":\"$nonce\",\"payload\":\"$payload\"}"
            .encodeToByteArray()

    /**
     * The default nonce is 24 fresh random bytes. The result is the base64url form of the
     * five-field JSON object that decrypt checks.
     */
    fun encrypt(key: ByteArray, plaintext: ByteArray, aad: String, nonce: ByteArray = randomBytes(24)): String {
        require(plaintext.size <= MAX_PLAINTEXT_BYTES / 2)
        val ciphertext = xChaCha(Cipher.ENCRYPT_MODE, key, nonce, aad, plaintext)
        return encode(JSONObject()
            .put("v", 1)
            .put("alg", ALGORITHM)
            .put("nonce", encode(nonce))
            .put("aad", aad)
            .put("ct", encode(ciphertext))
            .toString()
            .encodeToByteArray())
    }

    fun decrypt(key: ByteArray, payload: String, aad: String): ByteArray {
        require(payload.length <= MAX_ENCODED_BYTES)
        val object_ = JSONObject(decode(payload).decodeToString(throwOnInvalidSequence = true))
        // Requires exactly five keys and v equal to the integer 1, so a string "1" fails. The aad
        // field must also equal the caller's value.
        require(object_.length() == 5 && object_.get("v") == 1)
        require(object_.string("alg") == ALGORITHM && object_.string("aad") == aad)
        val ciphertext = decode(requireNotNull(object_.string("ct")))
        // The ciphertext carries the 16-byte tag, so it is at least tag-sized and at most the
        // plaintext limit plus the tag.
        require(ciphertext.size in POLY1305_TAG_BYTES..MAX_PLAINTEXT_BYTES + POLY1305_TAG_BYTES)
        return xChaCha(Cipher.DECRYPT_MODE, key, decode(requireNotNull(object_.string("nonce"))), aad, ciphertext)
    }

    // XChaCha20-Poly1305 built from an HChaCha20 subkey and the platform's ChaCha20-Poly1305.
    private fun xChaCha(mode: Int, key: ByteArray, nonce: ByteArray, aad: String, input: ByteArray): ByteArray {
        require(key.size == 32 && nonce.size == 24)
        val derivedKey = hChaCha20(key, nonce)
        // The last 8 nonce bytes fill bytes 4..11 of the 12-byte nonce and bytes 0..3 stay zero,
        // while the first 16 bytes feed hChaCha20.
        val chachaNonce = ByteArray(12).also { nonce.copyInto(it, 4, 16, 24) }
        return try {
            val cipher = try {
                Cipher.getInstance("ChaCha20/Poly1305/NoPadding")
            } catch (_: NoSuchAlgorithmException) {
                Cipher.getInstance("ChaCha20-Poly1305")
            }
            cipher.init(mode, SecretKeySpec(derivedKey, "ChaCha20"), IvParameterSpec(chachaNonce))
            // The AAD must be set before doFinal. On decrypt, a different AAD or altered data
            // makes doFinal throw AEADBadTagException.
            cipher.updateAAD(aad.encodeToByteArray())
            cipher.doFinal(input)
        } finally {
            derivedKey.fill(0)
        }
    }

    private fun hChaCha20(key: ByteArray, nonce: ByteArray): ByteArray {
        val state = IntArray(16)
        state[0] = 0x61707865
        state[1] = 0x3320646e
        state[2] = 0x79622d32
        state[3] = 0x6b206574
        val keyWords = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN)
        val nonceWords = ByteBuffer.wrap(nonce).order(ByteOrder.LITTLE_ENDIAN)
        // Words are read little-endian: the key fills words 4..11 and the first 16 nonce bytes
        // fill words 12..15.
        for (index in 4..11) state[index] = keyWords.int
        for (index in 12..15) state[index] = nonceWords.int
        // Ten passes of column rounds followed by diagonal rounds give 20 rounds.
        repeat(10) {
            quarterRound(state, 0, 4, 8, 12)
            quarterRound(state, 1, 5, 9, 13)
            quarterRound(state, 2, 6, 10, 14)
            quarterRound(state, 3, 7, 11, 15)
            quarterRound(state, 0, 5, 10, 15)
            quarterRound(state, 1, 6, 11, 12)
            quarterRound(state, 2, 7, 8, 13)
            quarterRound(state, 3, 4, 9, 14)
        }
        val output = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
        // Unlike a ChaCha block, the input state is not added back, and words 0..3 and 12..15 form
        // the 32-byte subkey.
        for (index in 0..3) output.putInt(state[index])
        for (index in 12..15) output.putInt(state[index])
        state.fill(0)
        return output.array()
    }

    private fun quarterRound(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(16)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(12)
        x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(8)
        x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(7)
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so byte -1 masks to 255 and
     * gives "ff".
     */
    private fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        bytes.forEach {
            val value = it.toInt() and 0xff
            append("0123456789abcdef"[value shr 4])
            append("0123456789abcdef"[value and 0x0f])
        }
    }
}

internal fun JSONObject.string(key: String) = opt(key) as? String
internal fun JSONObject.integer(key: String): Long? = when (val value = opt(key)) {
    is Int -> value.toLong()
    is Long -> value
    is String -> value.trim().toLongOrNull()
    else -> null
}

internal fun JSONObject.flag(key: String) = opt(key) as? Boolean
