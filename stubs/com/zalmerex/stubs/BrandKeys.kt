/*
 * Stand-in brand's key tool: seals the stand-in account service's own keys (AccountService.SITE_KEY
 * and MASTER_KEY) into src/main/assets/brand/service-keys.bin as PackagedBrandKeys reads it:
 * "OSK1", a 12-byte nonce, then AES-256-GCM under the stand-in native library's
 * NativeBrandKey.wrappingKey() with the package name in the associated data. After a build:
 *   java -Djava.library.path=target/native -cp target/classes:target/test-classes:$HOME/.m2/repository/org/jetbrains/kotlin/kotlin-stdlib/2.1.0/kotlin-stdlib-2.1.0.jar com.zalmerex.stubs.BrandKeysKt
 */
package com.zalmerex.stubs

import com.zalmerex.vpn.data.NativeBrandKey
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

fun main(args: Array<String>) {
    val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
    val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(NativeBrandKey.wrappingKey(), "AES"), GCMParameterSpec(128, nonce))
        updateAAD("zalmerex-android-service-keys-v1\u0000local.skyline.android".encodeToByteArray())
        doFinal("""{"site":"${AccountService.SITE_KEY}","master":"${AccountService.MASTER_KEY}"}""".encodeToByteArray())
    }
    File(args.firstOrNull() ?: "src/main/assets/brand/service-keys.bin").writeBytes("OSK1".encodeToByteArray() + nonce + sealed)
}
