/*
 * A view model that holds the whole screen state in one StateFlow and hands checkout and APK
 * installation to helper flows whose outputs it re-exposes. Tunnel status is copied into that
 * state, and a second collector reacts when a signed-in user's tunnel reaches Connected on a
 * connection id not yet checked. On that event it fetches version details once for that
 * connection. Navigation needs a session and a true result from checkout.leave() before it changes
 * the tab or service section; section content then loads through loadSection. The bilingual Copy
 * values in the companion feed note() for user-facing messages.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.ApkUpdateDownloader
import com.zalmerex.vpn.data.CheckoutRepository
import com.zalmerex.vpn.data.InviteRepository
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.tunnel.TunnelProfile
import com.zalmerex.vpn.tunnel.TunnelStatus
import com.zalmerex.vpn.tunnel.VpnTunnel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    private var vpnRequest: Triple<TunnelProfile, String, RouteMode>? = null

    private var accountJob: Job? = null
    private var authRequirementsJob: Job? = null
    private var profileJob: Job? = null
    /**
     * Cancelled by navigate when it switches sections, so a load still running for the old section
     * stops.
     */
    private var serviceJob: Job? = null
    private var websiteJob: Job? = null
    private var forgetLoginJob: Job? = null
    private var inviteDetailsJob: Job? = null
    private var inviteMutationJob: Job? = null
    private var inviteOverviewJob: Job? = null
    private var planExpiryJob: Job? = null

    /**
     * Holds the service section and view that were showing before showAnnouncements switched to
     * NEWS. Null means nothing is saved, and navigate resets it to null whenever it changes the
     * tab or section.
     */
    private var beforeAnnouncements: Pair<ServiceSection?, ServiceView?>? = null
    private var latencyJob: Job? = null
    /**
     * The version fetch in flight. The success and failure handlers compare against it by
     * identity, so a result from a request that was replaced is ignored.
     */
    private var runningUpdateCheck: RunningUpdateCheck? = null
    /**
     * Id of the connection whose update check has started. The failure handler clears it so a
     * later status emission for the same connection can try again.
     */
    private var checkedUpdateConnection: Long? = null

    private var profile: TunnelProfile? = null

    private val repository = AccountRepository(application)
    private val settings = repository.settings

    private val sections = ServiceFeatures(repository)

    private val invitations = InviteRepository(repository)

    /**
     * The first state comes from persisted settings, so the selected node, route mode, theme, dark
     * mode and language survive a restart.
     */
    private val mutable = MutableStateFlow(
        AppState(
            selectedNodeId = settings.selectedNodeId,
            routeMode = settings.routeMode,
            themeBrand = settings.theme,
            darkMode = settings.darkMode,
            language = settings.language,
        ),
    )
    val state: StateFlow<AppState> = mutable.asStateFlow()
    val tunnel: StateFlow<TunnelStatus> = VpnTunnel.status
    /**
     * currentSession is a lambda, so checkout reads the session at the moment it needs it. Expired
     * sessions route to invalidateSession and order changes route to checkoutOrderChanged.
     */
    private val checkout = CheckoutFlow(
        repository = CheckoutRepository(repository),
        scope = viewModelScope,
        currentSession = { state.value.session },
        sessionExpired = ::invalidateSession,
        refreshAccount = ::checkoutOrderChanged,
    )
    val checkoutView: StateFlow<CheckoutView> = checkout.view
    val checkoutBrowser: StateFlow<CheckoutBrowserRequest?> = checkout.browser
    private val pendingWebsiteBrowser = MutableStateFlow<WebsiteBrowserRequest?>(null)
    val websiteBrowser: StateFlow<WebsiteBrowserRequest?> = pendingWebsiteBrowser.asStateFlow()
    private val apkUpdateDownloader = ApkUpdateDownloader(application)
    /**
     * The installer request carries a "package:" URI built from this app's own package name.
     */
    private val updateInstall = UpdateInstallFlow(
        scope = viewModelScope,
        download = apkUpdateDownloader::download,
        removePartial = { file -> apkUpdateDownloader.removePartial(file) },
        removeInstaller = { apkUpdateDownloader.removeInstaller() },
        request = { writable: LocalUpdateInstaller ->
            UpdateInstallerRequest(writable, "package:${getApplication<Application>().packageName}")
        },
    )
    val updateInstallProgress: StateFlow<UpdateInstallProgress?> = updateInstall.progress
    val updateInstallerRequest: StateFlow<UpdateInstallerRequest?> = updateInstall.installerRequest

    init {
        // Mirrors every tunnel status into AppState, so the UI can observe a single flow.
        viewModelScope.launch { tunnel.collect { status -> mutable.update { it.copy(tunnel = status) } } }
        viewModelScope.launch {
            // distinctUntilChanged runs the body only when the signed-in flag, the latest version
            // or the tunnel status changes. Tab or notice updates reach combine but repeat the
            // same triple, so they are dropped.
            combine(state, tunnel) { stateSnapshot, tunnelStatus ->
                Triple(
                    stateSnapshot.session != null,
                    stateSnapshot.version.latest,
                    tunnelStatus,
                )
            }
                .distinctUntilChanged()
                .collect { (signedIn, _, tunnelStatus) ->
                    val connectionId = tunnelStatus.connectionId
                    // All four conditions must hold. For example, if connection 7 is Connected and
                    // checkedUpdateConnection is null, a check starts. A later emission still on
                    // connection 7 fails the last condition and is skipped.
                    val connected = signedIn &&
                        tunnelStatus.state == VpnConnectionState.Connected &&
                        connectionId != null &&
                        connectionId != checkedUpdateConnection
                    if (connected) {
                        // Recorded before the fetch, so emissions that repeat this connection do
                        // not start a second check.
                        checkedUpdateConnection = connectionId
                        val current = runningUpdateCheck
                        // Reuse the check already running for this connection, otherwise start a new generation.
                        val request = current?.takeIf { it.connectionId == connectionId } ?: RunningUpdateCheck(
                            connectionId = connectionId,
                            generation = (current?.generation ?: 0) + 1,
                        )
                        runningUpdateCheck = request
                        // Recorded on every new connected event, before the version fetch and
                        // whatever its result.
                        UpdateCoordinator.recordConnected(getApplication(), settings)
                        runCatching { repository.fetchVersionDetails() }
                            .onSuccess { result ->
                                if (runningUpdateCheck !== request) return@onSuccess
                                runningUpdateCheck = null
                                if (result.success) {
                                    mutable.update { it.copy(version = result) }
                                    // A fresh result that blocks the update for unsupported cases
                                    // cancels an install already in progress.
                                    if (updateInstall.isActive && result.updateIsBlockedForUnsupported()) {
                                        updateInstall.cancel(UpdateBlockedForUnsupported)
                                    }
                                    // The connected flag is recomputed from current state because
                                    // the tunnel may have dropped or changed connection id during
                                    // the fetch.
                                    UpdateCoordinator.processAfterConnected(
                                        settings = settings,
                                        version = result,
                                        connected = mutable.value.tunnel.state == VpnConnectionState.Connected &&
                                            mutable.value.tunnel.connectionId == connectionId,
                                        notify = true,
                                        openUpdate = true,
                                    )
                                }
                            }
                            .onFailure {
                                // Only the still-current request resets the markers. Clearing
                                // checkedUpdateConnection lets the same connection be checked
                                // again on the next qualifying emission.
                                if (runningUpdateCheck === request) {
                                    runningUpdateCheck = null
                                    checkedUpdateConnection = null
                                }
                            }
                    }
                }
        }
        // Service data starts loading as soon as the model is created, with no wait for a screen
        // action.
        refreshService()
    }

    fun navigate(tab: Tab) {
        navigate(tab, false)
    }

    fun openPlanAttentionPlans() {
        // Larger plans are preferred only when the plan attention is QUOTA_EXHAUSTED. Any other
        // attention opens PLANS with the flag false.
        navigate(Tab.PLANS, state.value.planAttention == PlanAttention.QUOTA_EXHAUSTED)
    }

    private fun navigate(tab: Tab, preferLargerPlans: Boolean) {
        val value = state.value
        // Short-circuit evaluation calls checkout.leave() only when there is a session. If leave()
        // returns false, navigation does nothing.
        if (value.session != null && checkout.leave()) {
            val section = if (tab == Tab.PLANS) ServiceSection.PLANS else null
            // The same tab and section are already showing with the node list closed. Only the
            // plan preference changes and nothing is reloaded.
            if (value.tab == tab && !value.showNodes && value.service == section) {
                mutable.update { it.copy(preferLargerPlans = preferLargerPlans) }
            } else {
                // Leaving for another destination drops the saved announcement state and stops any
                // running section load before the new section is set.
                beforeAnnouncements = null
                serviceJob?.cancel()
                mutable.update {
                    it.copy(
                        tab = tab,
                        preferLargerPlans = preferLargerPlans,
                        showNodes = false,
                        service = section,
                        serviceView = ServiceView(section != null),
                    )
                }
                // Only PLANS has a section to load; other tabs clear the section.
                if (section != null) {
                    loadSection(section)
                }
            }
        }
    }

    fun openNodes() {
        if (state.value.session != null) {
            // navigate runs first because it resets showNodes to false; setting showNodes
            // afterwards leaves the node list open.
            navigate(Tab.HOME)
            mutable.update { it.copy(showNodes = true) }
        }
    }

    fun closeNodes() {
        mutable.update { it.copy(showNodes = false) }
    }

    fun openCheckout(entry: ServiceEntry) {
        checkout.openPlan(entry)
    }

    fun openCheckoutOrder(orderNumber: String) {
        checkout.openOrder(orderNumber)
    }

    fun exitCheckout() {
        checkout.leave()
    }

    fun selectCheckoutPeriod(period: BillingPeriod) {
        checkout.selectPeriod(period)
    }

    fun selectCheckoutMethod(id: Int) {
        checkout.selectMethod(id)
    }

    /**
     * Passes false here, while replaceCheckoutOrders passes true; these are the only two ways this
     * model starts order creation.
     */
    fun createCheckoutOrder() {
        checkout.create(false)
    }

    fun replaceCheckoutOrders() {
        checkout.create(true)
    }

    fun payCheckoutOrder() {
        checkout.pay()
    }

    fun refreshCheckout() {
        checkout.refresh()
    }

    /**
     * Returns checkout's verdict on whether this request was consumed.
     */
    fun consumeCheckoutBrowser(request: CheckoutBrowserRequest): Boolean = checkout.consumeBrowser(request)

    fun setCheckoutForeground(foreground: Boolean) {
        checkout.setForeground(foreground)
    }

    /**
     * Passed to CheckoutFlow as refreshAccount. A confirmed payment refreshes the profile and
     * shows a note before the open section is reloaded.
     */
    internal fun checkoutOrderChanged(paid: Boolean) {
        if (paid) {
            refreshProfile()
            note(
                Copy(
                    "\u4ed8\u6b3e\u5df2\u786e\u8ba4\uff0c\u6b63\u5728\u540c\u6b65\u5957\u9910\u548c\u7ebf\u8def\u3002",
                    "Payment confirmed. Updating your plan and routes.",
                ),
            )
        }
        // Orders always reload; plans only after a confirmed payment.
        when (state.value.service) {
            // ORDERS reloads on any order change, paid or not.
            ServiceSection.ORDERS -> loadSection(ServiceSection.ORDERS)
            ServiceSection.PLANS -> if (paid) loadSection(ServiceSection.PLANS)
            else -> Unit
        }
    }

    fun showAnnouncements() {
        val value = state.value
        // Skipped when NEWS is already open, so the saved section is never overwritten with NEWS
        // itself.
        if (value.session != null && value.service != ServiceSection.NEWS) {
            // Saves the current section and view before NEWS replaces them.
            beforeAnnouncements = value.service to value.serviceView
            mutable.update {
                it.copy(
                    service = ServiceSection.NEWS,
                    serviceView = ServiceView(true),
                )
            }
            loadSection(ServiceSection.NEWS)
        }
    }

    fun dismissNotice() {
        // Clearing to null hides whatever notice is showing; a later note() sets a new one.
        mutable.update { it.copy(notice = null) }
    }

    fun browserUnavailable() {
        // Reports that no app was found to handle an action the model asked for.
        note(
            Copy(
                "\u6ca1\u6709\u53ef\u5904\u7406\u6b64\u64cd\u4f5c\u7684\u5e94\u7528\u3002",
                "No app is available for this action.",
            ),
        )
    }

    /**
     * Each Copy holds a non-English message followed by its English text. NODE_ERROR and NO_ROUTES
     * are internal, so code elsewhere in the module can show them too.
     */
    companion object {
        private val CONFIG_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d\u54c1\u724c\u670d\u52a1\u914d\u7f6e\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002",
            "Could not load brand service settings. Check your connection and retry.",
        )
        private val LOGIN_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u767b\u5f55\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
            "Unable to sign in. Try again in a moment.",
        )
        private val REMEMBER_PASSWORD_ERROR = Copy(
            "\u5df2\u767b\u5f55\uff0c\u4f46\u65e0\u6cd5\u4fdd\u5b58\u5bc6\u7801\u3002",
            "Signed in, but your password could not be saved.",
        )
        private val FORGET_PASSWORD_ERROR = Copy(
            "\u65e0\u6cd5\u6e05\u9664\u8bbe\u5907\u4fdd\u5b58\u7684\u5bc6\u7801\u3002",
            "The saved password could not be removed from this device.",
        )
        private val REGISTER_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u6ce8\u518c\uff0c\u8bf7\u6838\u5bf9\u8868\u5355\u540e\u91cd\u8bd5\u3002",
            "Unable to create the account. Check your details and try again.",
        )
        private val RESET_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u91cd\u8bbe\u5bc6\u7801\uff0c\u8bf7\u6838\u5bf9\u9a8c\u8bc1\u7801\u540e\u91cd\u8bd5\u3002",
            "Unable to reset your password. Check the code and try again.",
        )
        private val CODE_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u53d1\u9001\u9a8c\u8bc1\u7801\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
            "Unable to send a verification code. Try again in a moment.",
        )
        internal val NODE_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u540c\u6b65\u7ebf\u8def\u3002\u8bf7\u68c0\u67e5\u5957\u9910\u72b6\u6001\u540e\u91cd\u8bd5\u3002",
            "Could not sync nodes. Check your plan and retry.",
        )
        internal val NO_ROUTES = Copy(
            "\u6682\u65f6\u6ca1\u6709\u53ef\u8fde\u63a5\u7684\u7ebf\u8def\u3002",
            "There are no routes to connect to right now.",
        )
        private val LOAD_ERROR = Copy(
            "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u670d\u52a1\u6570\u636e\u3002",
            "Could not load service data.",
        )
        private val MUTATION_ERROR = Copy(
            "\u672a\u80fd\u786e\u8ba4\u7ed3\u679c\uff0c\u8bf7\u5148\u5237\u65b0\u8bb0\u5f55\u518d\u51b3\u5b9a\u662f\u5426\u91cd\u8bd5\u3002",
            "The result could not be confirmed. Refresh the records before trying again.",
        )
        private val COMMISSION_CHANGED_ERROR = Copy(
            "\u4f63\u91d1\u6216\u63d0\u73b0\u9009\u9879\u5df2\u53d8\u66f4\u3002\u8bf7\u5237\u65b0\u540e\u91cd\u65b0\u786e\u8ba4\u3002",
            "Commission or withdrawal options changed. Refresh and confirm the request again.",
        )
        private val TUNNEL_ERROR = Copy(
            "\u7cfb\u7edf\u672a\u80fd\u542f\u52a8\u6216\u5207\u6362 VPN\uff0c\u8bf7\u91cd\u8bd5\u3002",
            "Android couldn't start or switch the VPN. Try again.",
        )
    }
}
