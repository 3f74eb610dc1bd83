/*
 * Checks ApkUpdateDownloader's download URL rules and its archive checks under Robolectric.
 * problem runs a block and returns the ApkUpdateProblem it threw, or null when it finishes, so
 * each case reads as one equality. verify calls the private verifyArchive through reflection on
 * signed APKs in the target directory. The installed package's version code and signers are then
 * changed through Robolectric's package manager to make the version and signature checks fail in
 * turn.
 */
package com.zalmerex.vpn.data

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkUpdateDownloaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloader = ApkUpdateDownloader(app)

    /**
     * Only ApkUpdateException is caught; any other error fails the test.
     */
    private fun problem(action: () -> Unit): ApkUpdateProblem? = try {
        action()
        null
    } catch (error: ApkUpdateException) {
        error.problem
    }

    /** The build's signed APKs (pom: update-apk), checked as a finished download is. */
    private fun verify(apk: String, advertised: String) = problem {
        try {
            ApkUpdateDownloader::class.java.getDeclaredMethod("verifyArchive", File::class.java, String::class.java)
                .apply { isAccessible = true }
                .invoke(downloader, File("target", apk), advertised)
        } catch (error: InvocationTargetException) {
            // Reflection wraps whatever the method throws in InvocationTargetException. Rethrowing
            // the cause lets problem see the downloader's own exception.
            throw error.cause!!
        }
    }

    @Test
    fun downloadFollowsOnlyHttpsAndLeavesNothingWhenRefused() {
        // Refused URLs: plain http, user info, no host, and port 0.
        listOf("http://localhost/u.apk", "https://user@localhost/u.apk", "https:///u.apk", "https://localhost:0/u.apk")
            .forEach { assertEquals(it, ApkUpdateProblem.DOWNLOAD, problem { apkDownloadUri(it) }) }
        val from = URI("https://localhost:8443/files/u.apk?v=1")
        // Relative redirects resolve against the current URI. "v2.apk" replaces the last path
        // segment and drops the query, while "?v=2" keeps the path and replaces only the query.
        assertEquals("https://localhost:8443/files/v2.apk", apkDownloadRedirect(from, "v2.apk").toString())
        assertEquals("https://localhost:8443/files/u.apk?v=2", apkDownloadRedirect(from, "?v=2").toString())
        // null, empty, http and a protocol-relative target with user info are all refused.
        listOf(null, "", "http://localhost/u.apk", "//user@localhost/u.apk")
            .forEach { assertEquals("$it", ApkUpdateProblem.DOWNLOAD, problem { apkDownloadRedirect(from, it) }) }

        val refused = problem { runBlocking { downloader.download(ClientUpdate("6.3.0", "http://localhost/u.apk"), {}, {}) } }
        assertEquals(ApkUpdateProblem.DOWNLOAD, refused)
        // list() returns null for a missing directory, which would not equal the empty list. The
        // staging directory must therefore exist and be empty after the refusal.
        assertEquals(emptyList<String>(), File(app.cacheDir, "apk-update-staging").list()?.toList())
    }

    @Test
    fun verifyArchiveRefusesAnotherPackageSignerOrVersion() {
        assertEquals(null, verify("update.apk", "6.3.0"))
        assertEquals(ApkUpdateProblem.WRONG_APP, verify("update-other-package.apk", "6.3.0"))
        assertEquals(ApkUpdateProblem.WRONG_VERSION, verify("update.apk", "6.3.1"))

        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The installed package record is changed in place, and each verify call reads it again.
        installed.longVersionCode = 6004000
        assertEquals(ApkUpdateProblem.WRONG_VERSION, verify("update.apk", "6.3.0"))
        // With 6002001 the version check passes, so the single replaced signature is the only
        // thing that can cause the refusal.
        installed.longVersionCode = 6002001
        installed.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b"))) }
        assertEquals(ApkUpdateProblem.WRONG_SIGNATURE, verify("update.apk", "6.3.0"))
    }
}
