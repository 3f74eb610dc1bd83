/*
 * Stores named byte values in private shared preferences, each encrypted with AES-GCM under one
 * Android Keystore key. That key is created on the first write. write puts the 12-byte nonce in
 * front of the ciphertext and encodes the result with GatewayCrypto; read decodes it, splits off
 * the nonce and decrypts the rest. The package name and the record name go into the additional
 * authenticated data, so a value copied under another name fails to decrypt. Every public method
 * is synchronized on the instance. read and write turn any failure into ServiceException with
 * STORAGE, and remove does the same for a failed commit.
 */
package com.zalmerex.vpn.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureRecords(context: Context) {
  private val preferences = context.getSharedPreferences("vpn-secure-records", Context.MODE_PRIVATE)
  private val packageName = context.packageName

  @Synchronized
  fun contains(name: String): Boolean = preferences.contains(name)

  @Synchronized
  fun read(name: String): ByteArray? {
    val encoded = preferences.getString(name, null) ?: return null
    return try {
      val input = GatewayCrypto.decode(encoded)
      // The input must be longer than the 12-byte nonce plus the 16-byte (128-bit) tag.
      require(input.size > NONCE_SIZE + 16)
      // Reading never creates a key, so a missing key counts as a storage failure.
      val key = existingKey() ?: throw ServiceException(ServiceProblem.STORAGE)
      val cipher = Cipher.getInstance(TRANSFORMATION)
      cipher.init(
        Cipher.DECRYPT_MODE,
        key,
        GCMParameterSpec(128, input.copyOfRange(0, NONCE_SIZE)),
      )
      cipher.updateAAD(aad(name))
      // A wrong name, a wrong key or an altered byte fails the tag check, and the catch turns that
      // into STORAGE.
      cipher.doFinal(input, NONCE_SIZE, input.size - NONCE_SIZE)
    } catch (_: Exception) {
      throw ServiceException(ServiceProblem.STORAGE)
    }
  }

  @Synchronized
  fun write(name: String, value: ByteArray) {
    try {
      val cipher = Cipher.getInstance(TRANSFORMATION)
      // Randomized encryption is required, so the cipher makes its own random nonce, read back
      // through cipher.iv.
      cipher.init(Cipher.ENCRYPT_MODE, existingKey() ?: createKey())
      require(cipher.iv.size == NONCE_SIZE)
      cipher.updateAAD(aad(name))
      val encrypted = cipher.iv + cipher.doFinal(value)
      if (!preferences.edit().putString(name, GatewayCrypto.encode(encrypted)).commit()) {
        throw ServiceException(ServiceProblem.STORAGE)
      }
    } catch (error: Exception) {
      throw ServiceException(ServiceProblem.STORAGE)
    }
  }

  @Synchronized
  fun remove(vararg names: String) {
    val editor = preferences.edit()
    names.forEach(editor::remove)
    // All names are removed in a single synchronous commit.
    if (!editor.commit()) throw ServiceException(ServiceProblem.STORAGE)
  }

  private fun existingKey(): SecretKey? {
    val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    return keyStore.getKey(KEY_ALIAS, null) as? SecretKey
  }

  private fun createKey(): SecretKey {
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
    generator.init(
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      ).setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build(),
    )
    return generator.generateKey()
  }

  private fun aad(name: String): ByteArray =
    "$packageName|vpn-secure-record/v1|$name".encodeToByteArray()

  private companion object {
    const val KEYSTORE = "AndroidKeyStore"
    const val KEY_ALIAS = "zalmerex.private-records.v1"
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val NONCE_SIZE = 12
  }
}
