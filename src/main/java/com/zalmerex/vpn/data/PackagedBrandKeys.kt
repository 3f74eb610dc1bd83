package com.zalmerex.vpn.data

import android.content.Context
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Reads an encrypted asset, decrypts it with AES-GCM under a key from native code, and parses the
 * JSON plaintext into service keys. load handles I/O and error mapping, decode handles validation
 * and decryption, and both the key and the plaintext are zeroed afterwards.
 */
internal object PackagedBrandKeys {
    fun load(context: Context): BrandServiceKeys {
        return try {
            val envelope = context.assets.open(ASSET_PATH).use { input ->
                input.readLimited(MAX_ENVELOPE_BYTES)
            }
            val wrappingKey = NativeBrandKey.wrappingKey()
            try {
                decode(envelope, wrappingKey, context.packageName)
            } finally {
                // Zeroes the key even when decoding throws.
                wrappingKey.fill(0)
            }
        } catch (cause: Exception) {
            // Any failure, including a wrong key or a wrong package name, surfaces as the same
            // configuration error.
            throw ServiceException(ServiceProblem.PACKAGE_CONFIGURATION)
        } catch (cause: LinkageError) {
            // A native library that cannot be loaded or linked raises an Error rather than an
            // Exception, so it needs its own branch.
            throw ServiceException(ServiceProblem.PACKAGE_CONFIGURATION)
        }
    }

    internal fun decode(
        envelope: ByteArray,
        wrappingKey: ByteArray,
        packageName: String,
    ): BrandServiceKeys {
        require(wrappingKey.size == KEY_BYTES && packageName.isNotBlank())
        // The ciphertext after the authentication tag must not be empty.
        require(envelope.size in (magic.size + NONCE_BYTES + TAG_BYTES + 1)..MAX_ENVELOPE_BYTES)
        require(envelope.copyOfRange(0, magic.size).contentEquals(magic))
        val nonce = envelope.copyOfRange(magic.size, magic.size + NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(wrappingKey, "AES"), GCMParameterSpec(128, nonce))
            // Using the package name as associated data makes authentication fail under any other
            // package name.
            updateAAD("$AAD_PREFIX$packageName".encodeToByteArray())
        }
        val plaintext = cipher.doFinal(
            envelope,
            magic.size + NONCE_BYTES,
            envelope.size - magic.size - NONCE_BYTES,
        )
        return try {
            val object_ = JSONObject(plaintext.decodeToString(throwOnInvalidSequence = true))
            // Exactly two fields are allowed, so any extra key is rejected.
            require(object_.length() == 2)
            val registrationSite = requireNotNull(validSiteKey(object_.string("site")))
            val master = requireNotNull(validMasterKey(requireNotNull(object_.string("master"))))
            BrandServiceKeys(
                masterKey = master,
                fallbackSiteKey = registrationSite,
            )
        } finally {
            plaintext.fill(0)
        }
    }

    private const val ASSET_PATH = "brand/service-keys.bin"
    private const val AAD_PREFIX = "zalmerex-android-service-keys-v1\u0000"
    private const val KEY_BYTES = 32
    private const val NONCE_BYTES = 12
    private const val TAG_BYTES = 16
    private const val MAX_ENVELOPE_BYTES = 8 * 1024
    private val magic = "OSK1".encodeToByteArray()
}
