/*
 * Runs one update install at a time on the model's scope: download and verify the APK, disconnect
 * a running VPN, then publish an installer request for the activity to claim. Progress and the
 * pending request are exposed as flows; failures go to reportFailure.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.ClientUpdate
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class UpdateInstallFlow(
    private val scope: CoroutineScope,
    private val download: suspend (ClientUpdate, (Int?) -> Unit, () -> Unit) -> File,
    private val disconnectForUpdate: suspend () -> Boolean,
    private val isVpnDisconnected: () -> Boolean,
    private val reportFailure: (UpdateInstallFailure) -> Unit,
    private val removePartial: (File) -> Unit,
    private val removeInstaller: () -> Unit,
    private val request: (LocalUpdateInstaller) -> UpdateInstallerRequest,
) {
    private val mutableProgress = MutableStateFlow<UpdateInstallProgress?>(null)
    val progress: StateFlow<UpdateInstallProgress?> = mutableProgress.asStateFlow()
    private val mutableInstallerRequest = MutableStateFlow<UpdateInstallerRequest?>(null)
    val installerRequest: StateFlow<UpdateInstallerRequest?> = mutableInstallerRequest.asStateFlow()
    private var job: Job? = null
    /**
     * The verified APK handed to the installer, until finishInstallation or cancel.
     */
    private var installing: File? = null

    fun start(update: ClientUpdate) {
        if (mutableProgress.value != null) return
        mutableProgress.value = UpdateInstallProgress(UpdateInstallStage.DOWNLOADING)
        job = scope.launch {
            var downloaded: File? = null
            try {
                val file = download(
                    update,
                    { percent -> mutableProgress.value = UpdateInstallProgress(UpdateInstallStage.DOWNLOADING, percent) },
                    { mutableProgress.value = UpdateInstallProgress(UpdateInstallStage.VERIFYING) },
                )
                downloaded = file
                // A running tunnel is taken down before the installer may replace the app.
                if (!isVpnDisconnected()) {
                    mutableProgress.value = UpdateInstallProgress(UpdateInstallStage.DISCONNECTING)
                    if (!disconnectForUpdate()) {
                        removePartial(file)
                        mutableProgress.value = null
                        reportFailure(UpdateInstallFailure.VpnStillConnected)
                        return@launch
                    }
                }
                downloaded = null
                installing = file
                mutableProgress.value = UpdateInstallProgress(UpdateInstallStage.READY)
                mutableInstallerRequest.value = request(LocalUpdateInstaller(file))
            } catch (error: CancellationException) {
                downloaded?.let(removePartial)
                throw error
            } catch (error: Exception) {
                mutableProgress.value = null
                reportFailure(UpdateInstallFailure.Preparation(error))
            }
        }
    }

    /**
     * Stops the install at any stage; a request the activity has not claimed is withdrawn.
     */
    fun cancel() {
        job?.cancel()
        job = null
        if (mutableInstallerRequest.value != null) {
            mutableInstallerRequest.value = null
            removeInstaller()
        }
        installing = null
        mutableProgress.value = null
    }

    fun consumeInstallerRequest(request: UpdateInstallerRequest): Boolean {
        if (!mutableInstallerRequest.compareAndSet(request, null)) return false
        mutableProgress.value = UpdateInstallProgress(UpdateInstallStage.INSTALLING)
        return true
    }

    /**
     * True when [file] is the APK of the install in progress, which then ends.
     */
    fun finishInstallation(file: File): Boolean {
        if (installing == null || installing != file) return false
        installing = null
        mutableInstallerRequest.value = null
        mutableProgress.value = null
        return true
    }

    fun close() = cancel()
}
