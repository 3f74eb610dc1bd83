/*
 * Carries an update from the account service through its prompt, download, checks and the system
 * installer. AccountService.androidVersion and androidApk set the version and file that the
 * service advertises. Updates are found either by connecting or through Check for updates in
 * Settings. The test answers each system screen with answer, which first waits for an activity
 * started for a result. The update fields change only under AccountService's lock, and after each
 * test the tunnel is disconnected and the advertised update cleared.
 */
package com.zalmerex.vpn

import android.content.Intent
import android.provider.Settings
import com.zalmerex.stubs.AccountService
import com.zalmerex.stubs.AppHost
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.VpnTunnel
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** J18: the update found by the check on connect or by hand, its prompt, download, verification and the system installer. */
class UpdateTest : AppTest() {
    /**
     * Resets the fields under the same lock that advertise takes, restoring the same APK path that
     * advertise names by default.
     */
    @After
    fun leaveTheTunnelDisconnectedAndNoUpdate() {
        VpnTunnel.disconnect(screen.activity)
        settle()
        synchronized(AccountService) {
            AccountService.androidVersion = null
            AccountService.androidApk = File("target/update.apk")
        }
    }

    /**
     * Both fields change together under one lock; apk names a file under target, update.apk unless
     * a test passes another.
     */
    private fun advertise(version: String, apk: String = "update.apk") = synchronized(AccountService) {
        AccountService.androidVersion = version
        AccountService.androidApk = File("target", apk)
    }

    /** A new user with a paid month, connected to the first node; the VPN consent is held from an earlier grant. */
    private fun signInAndConnect() {
        signInWithPlan()
        tap("Back")
        connect()
    }

    private fun connect() {
        // Marks the consent as held before tapping, so VpnService.prepare answers null and no
        // consent screen opens.
        ShadowVpnService.setPrepareResult(null)
        tap("Connect")
        assertTrue(until { VpnTunnel.status.value.phase == TunnelPhase.CONNECTED })
    }

    private fun disconnect() {
        tap("Disconnect")
        assertTrue(until { VpnTunnel.status.value.phase == TunnelPhase.DISCONNECTED })
    }

    private fun openSettings() {
        tap("More")
        tap("Settings")
    }

    /** The user waits until the message at the bottom has gone. */
    private fun messageGoes() {
        // Moves the Compose main clock five seconds on, expected to outlast the message, so a
        // later check reads only the new message.
        screen.mainClock.advanceTimeBy(5_000)
        settle()
    }

    /**
     * Names the files in both update cache folders; orEmpty turns a folder that is not there into
     * no files.
     */
    private fun updateFiles() = listOf("apk-update-staging", "apk-updates").flatMap { File(screen.activity.cacheDir, it).list().orEmpty().toList() }

    private fun answer(allow: Boolean): Intent {
        // Waits until the app has started a system screen for a result, then answers it.
        assertTrue(until { shadowOf(screen.activity).peekNextStartedActivityForResult() != null })
        return AppHost.answerSystemScreen(screen, screen.activity, allow)
    }

    @Test
    fun updateFoundOnConnectInstallsThroughTheSystemInstaller() {
        advertise("6.3.0")
        signInAndConnect()
        shows("Version 6.3.0 is available", "Later", "Install")
        tap("Install")
        val permission = answer(true)
        // The app may not install packages yet, so the unknown-sources setting for its own package
        // comes first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        assertEquals("package:local.skyline.android", permission.dataString)

        // Allowing that setting lets the app go on to the installer; settle delivers the
        // installer's result.
        val installer = answer(true).also { settle() }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = installer.data!!
        // The file name varies, so only the authority and path before it are compared, with the
        // slash put back.
        assertEquals("content://local.skyline.android.apk-updates/apk_updates/", uri.toString().substringBeforeLast('/') + "/")
        val served = screen.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The provider must serve exactly the bytes of the advertised APK.
        assertArrayEquals(File("target/update.apk").readBytes(), served)
        // The tunnel was taken down before the installer replaced the app, and the installer's result ended the update.
        assertEquals(TunnelPhase.DISCONNECTED, VpnTunnel.status.value.phase)
        assertFalse("Updating" in texts())
    }

    @Test
    fun laterWaitsForAnotherVersionAndSettingsChecksByHand() {
        advertise("6.3.0")
        signInAndConnect()
        tap("Later")
        assertFalse("Later" in texts())
        disconnect()
        connect()
        // Later silences this version, so reconnecting must not prompt for it again.
        assertFalse("Later" in texts())

        openSettings()
        tap("Check for updates")
        shows("Version 6.3.0 is available", "Install")
        // A check made by hand shows the prompt again, but without Later.
        assertFalse("Later" in texts())
        tap("Install")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, answer(false).action)
        shows("Allow this app to install updates in system settings.")

        // 6.2.1 must not count as newer than the installed app.
        advertise("6.2.1")
        messageGoes()
        tap("Check for updates")
        shows("You’re up to date.")
        assertFalse("Install" in texts())

        // A version newer than the one put off brings back the prompt with Later on connect.
        advertise("6.4.0")
        tap("Home")
        disconnect()
        connect()
        shows("Version 6.4.0 is available", "Later")
    }

    @Test
    fun aRefusedOrCancelledDownloadLeavesNoFile() {
        // The user let the app install updates before.
        shadowOf(screen.activity.packageManager).setCanRequestPackageInstalls(true)
        // With install permission already held, the download starts at once; an APK for another
        // package must be rejected and leave no file.
        advertise("6.3.0", "update-other-package.apk")
        signInAndConnect()
        tap("Later")
        openSettings()
        tap("Install")
        assertTrue(until { "The APK is for a different brand." in texts() })
        assertEquals(emptyList<String>(), updateFiles())
        // A failed update leaves the tunnel up, unlike a successful install.
        assertEquals(TunnelPhase.CONNECTED, VpnTunnel.status.value.phase)

        advertise("6.3.0")
        messageGoes()
        tap("Check for updates")
        // The stand-in is slow to answer while the user cancels.
        synchronized(AccountService) {
            tap("Install")
            shows("Updating", "Cancel")
            tap("Cancel")
            assertFalse("Updating" in texts())
        }
        // With the lock released, settle lets any late answer arrive, so the checks below show
        // that Cancel discarded it.
        settle()
        assertEquals(emptyList<String>(), updateFiles())
        assertNull(shadowOf(screen.activity).peekNextStartedActivityForResult())
        assertEquals(TunnelPhase.CONNECTED, VpnTunnel.status.value.phase)
    }
}
