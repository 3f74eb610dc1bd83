/*
 * The host's part of package signatures under Robolectric. Its package manager reads an APK's
 * manifest, but can't collect the certificates (Android's jar reader is native, its v2/v3 verifier
 * maps the file into a buffer the JDK won't build, and Robolectric's SigningInfo keeps only signers
 * set on its shadow), and it holds no signer for the installed app. As Android does, the signers
 * are read from the APK itself, here from its JAR signature block (the build signs v1 with v2/v3):
 * an archive's own file, and for an installed package its ApplicationInfo.sourceDir (the app's
 * target/app.ap_, which the build signs with the key of the update APK). Every entry outside
 * META-INF must verify and all must have the same signers, else the archive reads as null, as on
 * Android. A signer a test has already set on an installed package is kept.
 */
package com.zalmerex.stubs

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.jar.JarFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ShadowSigningPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        val info = super.getPackageArchiveInfo(archiveFilePath, flags and SIGNERS.inv()) ?: return null
        if (flags and SIGNERS == 0) return info
        return info.takeIf { signWith(it, archiveFilePath, flags) }
    }

    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? =
        super.getPackageInfo(packageName, flags)?.also { info ->
            val apk = info.applicationInfo?.sourceDir
            if (flags and SIGNERS != 0 && info.signingInfo == null && apk != null) signWith(info, apk, flags)
        }

    private fun signWith(info: PackageInfo, apk: String, flags: Int): Boolean {
        val signers = signers(apk) ?: return false
        if (flags and PackageManager.GET_SIGNATURES != 0) info.signatures = signers
        if (flags and PackageManager.GET_SIGNING_CERTIFICATES != 0) {
            info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }
        }
        return true
    }

    /** The certificates that signed every entry outside META-INF, or null if any entry is unsigned or altered. */
    private fun signers(apk: String): Array<Signature>? = runCatching {
        JarFile(apk).use { jar ->
            jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
                // Reading an entry to its end checks its digest; its signers are known only then.
                jar.getInputStream(entry).use { it.readAllBytes() }
                entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }.toSet()
            }.distinct().singleOrNull()?.takeIf { it.isNotEmpty() }?.toTypedArray()
        }
    }.getOrNull()

    private companion object {
        const val SIGNERS = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
    }
}
