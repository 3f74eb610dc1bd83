/*
 * Hosts the Compose UI and handles the system screens it cannot open itself: VPN consent, the
 * unknown-sources permission page and the package installer. Each flow starts from a callback
 * passed to ZalmeRexApp, launches a system activity through a result launcher, and reports the
 * outcome to AppModel. Two fields, waitingForInstallPermission and installingApkName, block a
 * second launch while one is pending. They are saved in the instance state, so a recreated
 * activity can still match a returning result to its APK.
 */
package com.zalmerex.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.zalmerex.vpn.ui.AppModel
import com.zalmerex.vpn.ui.ZalmeRexApp
import java.io.File
import java.io.IOException
import java.net.URI

class MainActivity : ComponentActivity() {
    private lateinit var model: AppModel

    /**
     * Only RESULT_OK counts as consent. Any other code, including backing out, is reported as
     * refusal.
     */
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        model.completeVpnConsent(result.resultCode == RESULT_OK)
    }

    private val installPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored. The permission is read from canRequestPackageInstalls
        // instead, and the pending flag is cleared either way.
        waitingForInstallPermission = false
        if (packageManager.canRequestPackageInstalls()) {
            model.downloadUpdate()
        } else {
            model.updateInstallPermissionDenied()
        }
    }

    private val apkInstaller = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val apkFile = installingApkName?.let { File(apkUpdateDirectory, it) }
        installingApkName = null
        apkFile?.let { model.finishUpdateInstall(it, result.resultCode == RESULT_OK) }
    }

    private var waitingForInstallPermission = false
    /**
     * Holds a bare file name, not a path. A non-null value means an installer launch is
     * outstanding.
     */
    private var installingApkName: String? = null
    private val apkUpdateDirectory: File
        get() = File(cacheDir, "apk-updates")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The model comes from ViewModelProvider, so the same AppModel survives recreation. Only
        // these two fields need restoring from the bundle.
        model = ViewModelProvider(this).get(AppModel::class.java)
        waitingForInstallPermission =
            savedInstanceState?.getBoolean(STATE_INSTALL_PERMISSION) ?: false
        // The restored name is checked again, and a value with a directory part or a suffix other
        // than .apk becomes null.
        installingApkName = savedInstanceState?.getString(STATE_INSTALLING_APK)?.takeIf(::isUpdateApkName)
        setContent {
            ZalmeRexApp(
                model = model,
                onRequestVpn = ::requestVpn,
                onOpenWebsite = ::openWebsite,
                onRequestUpdateInstall = ::requestUpdateInstall,
                onLaunchUpdateInstaller = ::launchUpdateInstaller,
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_INSTALL_PERMISSION, waitingForInstallPermission)
        outState.putString(STATE_INSTALLING_APK, installingApkName)
    }

    override fun onResume() {
        super.onResume()
        model.setCheckoutForeground(true)
    }

    override fun onPause() {
        model.setCheckoutForeground(false)
        super.onPause()
    }

    private fun requestVpn() {
        try {
            // prepare returns null when consent is already held, so the model is told true without
            // any screen. A RuntimeException from prepare counts as refusal.
            val intent = VpnService.prepare(this)
            if (intent == null) {
                model.completeVpnConsent(true)
            } else {
                vpnConsent.launch(intent)
            }
        } catch (_: RuntimeException) {
            model.completeVpnConsent(false)
        }
    }

    private fun requestUpdateInstall() {
        // Ignores repeat requests while a permission screen or an install is pending.
        if (waitingForInstallPermission || installingApkName != null) return
        if (packageManager.canRequestPackageInstalls()) {
            model.downloadUpdate()
            return
        }
        val request = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.fromParts("package", packageName, null),
        )
        val destination = systemDestination(request)
        if (destination == null) {
            model.updateInstallPermissionDenied()
            return
        }
        // The flag is set before launching so a second tap is ignored, and every failure path
        // resets it.
        waitingForInstallPermission = true
        try {
            installPermission.launch(destination)
        } catch (_: ActivityNotFoundException) {
            waitingForInstallPermission = false
            model.updateInstallPermissionDenied()
        } catch (_: SecurityException) {
            waitingForInstallPermission = false
            model.updateInstallPermissionDenied()
        }
    }

    private fun launchUpdateInstaller(apkFile: File) {
        if (installingApkName != null) return
        // The permission may have been revoked since the download started, so the file is handed
        // back to the model.
        if (!packageManager.canRequestPackageInstalls()) {
            model.updateInstallPermissionDenied(apkFile)
            return
        }
        // Only APK files lying directly in the update cache directory may be installed.
        val candidate = try {
            // canonicalFile resolves ".." and symlinks, so "apk-updates/../x.apk" ends up outside
            // the directory and fails the parent check. Both sides are canonicalised so that they
            // compare alike. An IOException counts as not installable.
            apkFile.canonicalFile.takeIf {
                it.parentFile == apkUpdateDirectory.canonicalFile &&
                    it.isFile &&
                    isUpdateApkName(it.name)
            }
        } catch (_: IOException) {
            null
        }
        if (candidate == null) {
            model.updateInstallerUnavailable(apkFile)
            return
        }
        try {
            // Throws IllegalArgumentException when the file lies outside the provider's configured
            // paths, which is caught below.
            val apkUri = FileProvider.getUriForFile(
                this,
                "$packageName.apk-updates",
                candidate,
            )
            val request = Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
            val destination = systemDestination(request) ?: run {
                model.updateInstallerUnavailable(apkFile)
                return
            }
            // Recorded only once a destination exists and just before launch, so the earlier exits
            // leave it null.
            installingApkName = candidate.name
            apkInstaller.launch(destination)
        } catch (_: ActivityNotFoundException) {
            installingApkName = null
            model.updateInstallerUnavailable(apkFile)
        } catch (_: SecurityException) {
            installingApkName = null
            model.updateInstallerUnavailable(apkFile)
        } catch (_: IllegalArgumentException) {
            installingApkName = null
            model.updateInstallerUnavailable(apkFile)
        }
    }

    // Pins the intent to the first exported system activity that handles it.
    @Suppress("DEPRECATION")
    private fun systemDestination(request: Intent): Intent? {
        // MATCH_SYSTEM_ONLY limits the candidates to system apps. Entries that are not exported
        // are skipped because they cannot be started from here.
        val flags = PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
        val target = packageManager.queryIntentActivities(request, flags)
            .firstOrNull { it.activityInfo.exported }
            ?.activityInfo
            ?: return null
        return request.setComponent(ComponentName(target.packageName, target.name))
    }

    private fun isUpdateApkName(name: String): Boolean {
        // File(name).name equals name only when there is no directory part. For example, "a/b.apk"
        // yields "b.apk" and is rejected, while "update.apk" passes.
        return File(name).name == name && name.endsWith(".apk")
    }

    private fun openWebsite(value: String) {
        // The model hears only when no app can open the page. Rejected URLs are dropped without
        // notice.
        openHttpsPage(value) {
            model.browserUnavailable()
        }
    }

    private companion object {
        const val STATE_INSTALL_PERMISSION = "update.installPermission"
        const val STATE_INSTALLING_APK = "update.installingApk"
    }
}

/**
 * Opens a web page in another app, but only for https URLs that have a host and no user-info part.
 */
fun Activity.openHttpsPage(
    value: String,
    onUnavailable: () -> Unit,
) {
    // Malformed input makes URI throw, and runCatching turns that into null, so nothing opens.
    val uri = runCatching { URI(value) }.getOrNull()
    if (uri != null &&
        uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null
    ) {
        try {
            // Non-ASCII characters are percent-encoded before Android parses the string.
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri.toASCIIString()))
            )
        } catch (_: ActivityNotFoundException) {
            onUnavailable()
        }
    }
}
