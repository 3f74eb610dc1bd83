package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.ApkUpdateDownloader
import com.zalmerex.vpn.data.LocalSettings
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.tunnel.TunnelProfile
import com.zalmerex.vpn.tunnel.TunnelStatus
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the screen state as one AppState flow, mirrors tunnel status from TunnelManager, and runs
 * update checks and update installs on viewModelScope; node and route-mode choices are also
 * written to LocalSettings.
 */
class AppModel(application: Application) : AndroidViewModel(application) {

    private val repository = AccountRepository(application)
    private val settings = LocalSettings(application)
    /**
     * The theme is read from settings once, when the model is created.
     */
    private val mutable = MutableStateFlow(AppState(theme = settings.theme))
    val tunnel: StateFlow<TunnelStatus> = TunnelManager.status
    val state: StateFlow<AppState> = mutable.asStateFlow()
    private val apkUpdateDownloader = ApkUpdateDownloader(application)
    private val updateInstall = UpdateInstallFlow(viewModelScope, apkUpdateDownloader)
    private val updateInstallProgress: StateFlow<UpdateInstallProgress?> = updateInstall.progress
    /**
     * Slot for the single in-flight update check; a non-null value blocks new checks, and the
     * check's finally block clears it only while it still owns the slot.
     */
    private var runningUpdateCheck: RunningUpdateCheck? = null
    private var profile: TunnelProfile? = null
    /**
     * connectedAt of the connection whose update check last finished or failed, so an automatic
     * check runs at most once per connection.
     */
    private var checkedUpdateConnection: Long? = null

    fun select(nodeId: String) {
        val profile = profile
        // Ignored until a profile is loaded and a session exists, and while another change is in
        // progress.
        if (profile == null || state.value.session == null || isChanging()) return
        if (profile.nodes.none { it.id == nodeId }) return
        // Selecting the node that is already active just closes the list.
        if (state.value.selected == nodeId) {
            closeNodes()
            return
        }
        // The choice is saved before the tunnel is switched, so it is kept even when no tunnel is
        // running.
        settings.selectedNodeId = nodeId
        mutable.update { it.copy(selected = nodeId) }
        if (running()) {
            switchTunnel(profile, nodeId, state.value.mode)
        }
        closeNodes()
    }

    /**
     * Choosing the mode already set does nothing; otherwise the new mode is saved and a running
     * tunnel is switched to the selected node with that mode.
     */
    fun setMode(mode: RouteMode) {
        if (isChanging() || state.value.mode == mode) return
        settings.routeMode = mode
        mutable.update { it.copy(mode = mode) }
        val profile = profile
        val selected = state.value.selected
        if (running() && profile != null && selected != null) {
            switchTunnel(profile, selected, mode)
        }
    }

    fun checkUpdate() {
        // A null target means the current state does not allow a check, and the call does nothing.
        val target = updateCheckTarget(state.value, tunnel.value) ?: return
        startUpdateCheck(target, false)
    }

    private fun startUpdateCheck(target: UpdateCheckTarget, automatic: Boolean) {
        // Refuses to start while another check is running or an update is being installed.
        if (runningUpdateCheck != null || updateInstallProgress.value != null) return
        // Automatic checks run once per connection.
        if (automatic && checkedUpdateConnection == target.connectedAt) return
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Checked again at start, since the state may have changed between scheduling and
                // running.
                if (updateCheckTarget(state.value, tunnel.value) != target) return@launch
                val update = repository.fetchAndroidUpdate(target.session)
                // Drop the result if the session or connection changed meanwhile.
                if (updateCheckTarget(state.value, tunnel.value) != target) return@launch
                checkedUpdateConnection = target.connectedAt
                // Only a published update that isNewer ranks above the fixed version string is
                // kept; otherwise newer is null.
                val newer = update?.takeIf { isNewer(it.version, "6.2.1") }
                mutable.update { withUpdateResult(it, newer, automatic) }
                if (!automatic) {
                    if (update == null) {
                        note(Copy("\u670d\u52a1\u7aef\u672a\u53d1\u5e03 Android \u66f4\u65b0\u4fe1\u606f\u3002",
                            "No Android update is published by the provider."))
                    } else if (newer == null) {
                        note(Copy("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\u3002",
                            "You\u2019re up to date."))
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure counts as this connection's check only when the target still matches,
                // and the error is shown only for a manual check.
                if (updateCheckTarget(state.value, tunnel.value) == target) {
                    checkedUpdateConnection = target.connectedAt
                    if (!automatic) {
                        note(serviceProblem(e, LOAD_ERROR))
                    }
                }
            } finally {
                // Only the check that still owns the slot releases it.
                if (runningUpdateCheck?.job == currentCoroutineContext()[Job]) {
                    runningUpdateCheck = null
                    mutable.update { it.copy(checkingUpdate = false) }
                }
            }
        }
        runningUpdateCheck = RunningUpdateCheck(target, job)
        mutable.update {
            // A manual check clears the previously found update; an automatic one keeps it until
            // the result arrives.
            it.copy(checkingUpdate = true, update = if (automatic) it.update else null)
        }
        job.start()
    }

    private fun cancelUpdateCheck() {
        val check = runningUpdateCheck ?: return
        // The slot is cleared before cancelling, so the cancelled job's finally block sees that it
        // no longer owns it and leaves the state to this method.
        runningUpdateCheck = null
        check.job.cancel()
        mutable.update { it.copy(checkingUpdate = false) }
    }

    fun downloadUpdate() {
        val value = state.value
        val update = value.update ?: return
        // Downloading is refused without a session and while the model is booting, busy or
        // checking for updates.
        if (value.session == null || value.booting || value.busy || value.checkingUpdate) return
        updateInstall.start(update)
    }

    fun dismissUpdatePrompt(prompt: UpdatePrompt): Boolean {
        // Only the prompt currently shown can be dismissed; a stale prompt returns false.
        if (state.value.updatePrompt != prompt) return false
        mutable.update { it.copy(updatePrompt = null) }
        return true
    }

    fun cancelUpdateInstall() {
        updateInstall.cancel()
    }

    fun consumeUpdateInstallerRequest(request: UpdateInstallerRequest): Boolean {
        return updateInstall.consumeInstallerRequest(request)
    }

    /**
     * When finishInstallation returns false, the file is discarded and no note is shown; when it
     * returns true and installed is false, the file is kept and a note is shown.
     */
    fun finishUpdateInstall(file: File, installed: Boolean) {
        val finishInstallation = updateInstall.finishInstallation(file)
        if (!finishInstallation) {
            apkUpdateDownloader.discard(file)
        }
        if (finishInstallation && !installed) {
            note(Copy("\u5b89\u88c5\u672a\u5b8c\u6210\u3002", "Installation did not complete."))
        }
    }

    /**
     * The installer note is shown in every case, while the file is discarded only when
     * finishInstallation returns false.
     */
    fun updateInstallerUnavailable(file: File) {
        if (!updateInstall.finishInstallation(file)) {
            apkUpdateDownloader.discard(file)
        }
        note(Copy("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u754c\u9762\u3002",
            "Could not open the system installer."))
    }

    fun updateInstallPermissionDenied(file: File? = null) {
        // Without a file only the permission note is shown; with one, it is discarded when
        // finishInstallation returns false.
        if (file != null && !updateInstall.finishInstallation(file)) {
            apkUpdateDownloader.discard(file)
        }
        note(Copy("\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u6b64\u5e94\u7528\u5b89\u88c5\u66f4\u65b0\u3002",
            "Allow this app to install updates in system settings."))
    }

    private companion object {
        private val LOAD_ERROR = Copy("\u52a0\u8f7d\u5931\u8d25\u3002", "Could not load.")
    }
}
