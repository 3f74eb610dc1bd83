/*
 * Holds the screen state as a StateFlow seeded from LocalSettings and turns user actions into
 * settings writes, tunnel calls and changes to the service screen. Starting the VPN takes two
 * steps: toggleVpn stores the profile, node and route mode in vpnRequest and asks for system
 * permission, then completeVpnConsent uses up that request and connects. While an update install
 * is downloading, installing or finishing, the tunnel actions return early so the install flow
 * controls the tunnel. Exceptions from tunnel calls become a note instead of propagating.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zalmerex.vpn.data.ApkUpdateException
import com.zalmerex.vpn.data.ApkUpdateProblem
import com.zalmerex.vpn.data.AppLanguage
import com.zalmerex.vpn.data.DarkMode
import com.zalmerex.vpn.data.LocalSettings
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.data.ThemeChoice
import com.zalmerex.vpn.tunnel.ZalmeRexVpnService
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelProfile
import com.zalmerex.vpn.tunnel.TunnelStatus
import com.zalmerex.vpn.tunnel.VpnTunnel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read once to seed the state; each setter writes here first and then mirrors the value into
     * mutable.
     */
    private val settings = LocalSettings(application)
    private val mutable = MutableStateFlow(
        AppState(
            deviceId = settings.deviceId,
            theme = settings.theme,
            darkMode = settings.darkMode,
            language = settings.language,
        ),
    )
    val state: StateFlow<AppState> = mutable
    /**
     * Mirrors the status held by VpnTunnel, so this model reads it but never sets it.
     */
    val tunnel: StateFlow<TunnelStatus> = VpnTunnel.status
    /**
     * Created with the application context and closed in onCleared.
     */
    private val updateInstall = UpdateInstallFlow(getApplication())
    val updateInstallProgress: StateFlow<UpdateInstallProgress?> = updateInstall.progress
    /**
     * While null, toggleVpn treats every node as unavailable and opens the node list.
     */
    private var profile: TunnelProfile? = null
    private var serviceJob: Job? = null
    /**
     * Holds the section and view that were showing before the news section, so closeService can go
     * back to them; showService and closeService both clear it.
     */
    private var beforeAnnouncements: Pair<ServiceSection, ServiceView>? = null
    /**
     * A pending connect that is waiting for the permission result; while it is set, further taps
     * do not ask for permission again.
     */
    private var vpnRequest: Triple<TunnelProfile, String, RouteMode>? = null

    override fun onCleared() {
        updateInstall.close()
        super.onCleared()
    }

    fun setTheme(value: ThemeChoice) {
        settings.setTheme(value)
        mutable.update { it.copy(theme = value) }
    }

    fun setDark(value: DarkMode) {
        settings.setDarkMode(value)
        mutable.update { it.copy(darkMode = value) }
    }

    fun setLanguage(value: AppLanguage) {
        settings.setLanguage(value)
        mutable.update { it.copy(language = value) }
    }

    /**
     * Disconnects when the tunnel is connecting or connected, does nothing while it is
     * disconnecting, and otherwise prepares a connect that waits on askPermission.
     */
    fun toggleVpn(askPermission: () -> Unit) {
        if (updateOwnsVpnTransition) return
        when (tunnel.value.phase) {
            TunnelPhase.CONNECTING, TunnelPhase.CONNECTED -> disconnect()
            TunnelPhase.DISCONNECTING -> Unit
            else -> {
                // Without a session, or while a plan notice is pending, the tap is ignored without
                // any message.
                if (state.value.session == null || state.value.planAttention != null) return
                val currentProfile = profile
                val nodeId = state.value.selected
                // Keeps the stored node id only if the current profile still lists it: a stored
                // "a" with profile nodes ["b"] gives null, and the node list opens.
                val selected = nodeId?.takeIf { id ->
                    currentProfile?.nodes?.any { it.id == id } == true
                }
                if (currentProfile == null || selected == null) {
                    openNodes()
                    return
                }
                if (vpnRequest == null) {
                    vpnRequest = Triple(currentProfile, selected, state.value.mode)
                    askPermission()
                }
            }
        }
    }

    /**
     * Must follow a toggleVpn that set vpnRequest; a result with no pending request is ignored.
     */
    fun completeVpnConsent(approved: Boolean) {
        val request = vpnRequest ?: return
        // Cleared before the other checks so a request is used once, even when it is denied or an
        // update owns the tunnel.
        vpnRequest = null
        if (updateOwnsVpnTransition) return
        if (!approved) {
            note(
                Copy(
                    "未授予系统 VPN 权限，连接尚未建立。",
                    "VPN permission was not granted. No connection was started.",
                ),
            )
            return
        }
        try {
            VpnTunnel.connect(getApplication(), request.first, request.second, request.third)
        } catch (e: Exception) {
            note(TUNNEL_ERROR)
        }
    }

    private fun disconnect() {
        try {
            VpnTunnel.disconnect(getApplication())
        } catch (e: Exception) {
            note(TUNNEL_ERROR)
        }
    }

    private fun switchTunnel(
        newProfile: TunnelProfile,
        node: String,
        mode: RouteMode,
    ) {
        if (updateOwnsVpnTransition) return
        try {
            VpnTunnel.switch(getApplication(), newProfile, node, mode)
        } catch (e: Exception) {
            note(TUNNEL_ERROR)
        }
    }

    fun showService(section: ServiceSection) {
        if (state.value.session == null) return
        when (section) {
            ServiceSection.NEWS -> {
                showAnnouncements()
                return
            }

            ServiceSection.PLANS -> {
                navigate(Tab.PLANS)
                return
            }

            else -> Unit
        }
        // Opening any other section drops the saved pre-news state and cancels a load still
        // running, so its result cannot land in the new view.
        beforeAnnouncements = null
        serviceJob?.cancel()
        mutable.update {
            it.copy(
                tab = Tab.MORE,
                preferLargerPlans = false,
                menuOpen = false,
                service = section,
                serviceView = ServiceView(),
            )
        }
        // Account, settings and support render at once; other sections start with an empty
        // ServiceView and are loaded.
        if (section !in InstantServiceSections) loadSection(section)
    }

    fun reloadService() {
        // Does nothing when no section is open.
        state.value.service?.let(::loadSection)
    }

    fun closeService() {
        serviceJob?.cancel()
        // Only a return from the news section goes back to the section shown before it.
        val backSection =
            beforeAnnouncements?.first.takeIf { state.value.service == ServiceSection.NEWS }
        val backView =
            beforeAnnouncements?.second.takeIf { state.value.service == ServiceSection.NEWS }
                ?: ServiceView()
        beforeAnnouncements = null
        mutable.update {
            it.copy(
                service = backSection,
                serviceView = backView,
            )
        }
        // If the restored view was still loading, the load resumes: on TICKETS with a ticketId
        // that ticket reopens, otherwise the whole section reloads.
        backView.takeIf { it.loading }?.let { loading ->
            loading.ticketId
                ?.takeIf { backSection == ServiceSection.TICKETS }
                ?.let { openTicket(it) }
                ?: backSection?.let(::loadSection)
        }
    }

    // While an update install is in progress it controls the tunnel.
    private val updateOwnsVpnTransition: Boolean
        get() = when (updateInstallProgress.value?.stage) {
            // Preparing is left out, so the tunnel can still be toggled until the download starts.
            UpdateInstallStage.Downloading,
            UpdateInstallStage.Installing,
            UpdateInstallStage.Finishing,
            -> true

            null,
            UpdateInstallStage.Preparing,
            -> false
        }

    /**
     * Maps a failure to a user note; a Preparation cause that is not an ApkUpdateException has no
     * problem and falls through to the download message.
     */
    private fun reportUpdateInstallFailure(failure: UpdateInstallFailure) {
        note(
            when (failure) {
                UpdateInstallFailure.VpnStillConnected ->
                    Copy(
                        "未能确认线路已断开，请断开后重试。",
                        "The route did not disconnect. Disconnect it and try again.",
                    )

                is UpdateInstallFailure.Preparation -> {
                    when ((failure.cause as? ApkUpdateException)?.problem) {
                        ApkUpdateProblem.INCOMPATIBLE_PACKAGE ->
                            Copy(
                                "安装包与当前品牌不匹配。",
                                "The APK is for a different brand.",
                            )

                        ApkUpdateProblem.PACKAGE_CONFLICT ->
                            Copy(
                                "安装包签名与当前版本不一致。",
                                "The APK signature does not match this app.",
                            )

                        ApkUpdateProblem.UPDATED_METADATA_MISMATCH ->
                            Copy(
                                "安装包与发布的版本不匹配。",
                                "The APK does not match the published version.",
                            )

                        ApkUpdateProblem.INVALID_APK ->
                            Copy(
                                "下载地址未返回有效的 APK。",
                                "The download did not return a valid APK.",
                            )

                        ApkUpdateProblem.VERSION_MISMATCH ->
                            Copy(
                                "此安装包不适用于当前设备。",
                                "This APK is incompatible with your device.",
                            )

                        ApkUpdateProblem.DOWNLOAD_FAILED,
                        null,
                        -> Copy(
                            "未能完整下载安装包，请检查网络和存储后重试。",
                            "Download did not complete. Check your network and storage, then try again.",
                        )
                    }
                }
            },
        )
    }

    /**
     * Both must hold: the tunnel status can read DISCONNECTED while the service still holds the
     * routing tunnel.
     */
    private fun isUpdateVpnDisconnected(): Boolean =
        tunnel.value.phase == TunnelPhase.DISCONNECTED && !ZalmeRexVpnService.ownsRoutingTunnel

    // Waits until both the tunnel and the routing service are down, giving up after the timeout.
    private suspend fun disconnectForUpdate(): Boolean {
        // Dropping the pending request means a permission result that arrives later cannot start a
        // connection during the update.
        vpnRequest = null
        val phase = tunnel.value.phase
        // Disconnect is only requested when the tunnel is up or connecting; if it is already
        // disconnecting, the code just waits.
        if (phase != TunnelPhase.DISCONNECTED && phase != TunnelPhase.DISCONNECTING) {
            try {
                VpnTunnel.disconnect(getApplication())
            } catch (e: RuntimeException) {
                // If the disconnect call throws, the answer is the current state, with no waiting.
                return isUpdateVpnDisconnected()
            }
        }
        // One 15-second limit covers both waits; on timeout the result is false, and the service
        // check polls every 50 ms, so at most about 300 checks.
        return withTimeoutOrNull(VpnDisconnectTimeoutMs) {
            tunnel.first { it.phase == TunnelPhase.DISCONNECTED }
            while (ZalmeRexVpnService.ownsRoutingTunnel) delay(VpnDisconnectPollMs)
            isUpdateVpnDisconnected()
        } ?: false
    }

    companion object {
        private val TUNNEL_ERROR = Copy(
            "线路操作失败，请稍后重试。",
            "The tunnel could not be changed. Try again.",
        )
    }
}

private const val VpnDisconnectTimeoutMs = 15_000L
private const val VpnDisconnectPollMs = 50L
/**
 * Sections that need no load; showService skips loadSection for them.
 */
private val InstantServiceSections =
    setOf(ServiceSection.ACCOUNT, ServiceSection.SETTINGS, ServiceSection.SUPPORT)
