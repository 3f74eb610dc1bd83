/*
 * Holds the app's UI state in one MutableStateFlow, exposed read-only as state, and runs each kind
 * of background work as a coroutine in viewModelScope. Each concern keeps its own Job, so a new
 * request or sign-out can cancel the work already running. Sign-out stops all work, resets the UI,
 * disconnects the tunnel and clears the stored session off the main thread. Profile refresh,
 * plan-expiry timers and latency measurement all use the profile field, and the busy, refreshing
 * and measuring flags keep them from overlapping.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.data.SubscriptionAccess
import com.zalmerex.vpn.data.SubscriptionStatus
import com.zalmerex.vpn.tunnel.TunnelNode
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelProfile
import com.zalmerex.vpn.tunnel.TunnelStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set by measureNodes; a second measureNodes call while measuring, or sign-out, cancels it.
     */
    internal var latencyJob: Job? = null
    private var accountJob: Job? = null
    private var profileJob: Job? = null
    private var planExpiryJob: Job? = null
    private var serviceJob: Job? = null
    private var inviteOverviewJob: Job? = null
    private var inviteDetailsJob: Job? = null
    private var inviteMutationJob: Job? = null
    private var authRequirementsJob: Job? = null
    private var websiteJob: Job? = null
    private var beforeAnnouncements: Pair<ServiceSection, ServiceView?>? = null
    private var checkedUpdateConnection: Long? = null
    internal var profile: TunnelProfile? = null
    internal var vpnRequest: Triple<TunnelProfile, String, RouteMode>? = null
    /**
     * The only writable copy of the state; the guards in the methods below read state.value to
     * decide whether to act.
     */
    internal val mutable: MutableStateFlow<AppState>
    val state: StateFlow<AppState>
    private val tunnel: StateFlow<TunnelStatus>
    private val checkout: CheckoutFlow
    private val pendingWebsiteBrowser: MutableStateFlow<WebsiteBrowserRequest?>
    private val updateInstall: UpdateInstallFlow

    /**
     * Sets busy synchronously, so further calls return at the guard until the clean-up coroutine
     * clears busy in its finally block.
     */
    fun signOut() {
        if (state.value.busy) return
        checkout.clearSession()
        accountJob?.cancel()
        websiteJob?.cancel()
        pendingWebsiteBrowser.value = null
        profileJob?.cancel()
        planExpiryJob?.cancel()
        latencyJob?.cancel()
        cancelUpdateCheck()
        updateInstall.cancel()
        checkedUpdateConnection = null
        serviceJob?.cancel()
        inviteOverviewJob?.cancel()
        inviteDetailsJob?.cancel()
        inviteMutationJob?.cancel()
        authRequirementsJob?.cancel()
        beforeAnnouncements = null
        vpnRequest = null
        // The tunnel is only told to disconnect when it is not already in the DISCONNECTED phase.
        if (tunnel.value.phase != TunnelPhase.DISCONNECTED) {
            disconnect()
        }
        // An unfinished latency job sees this new reference in its finally block and leaves
        // measuring alone; the update below already resets that flag.
        profile = null
        mutable.update {
            it.copy(
                tab = Tab.HOME,
                connecting = false,
                disconnecting = false,
                authPage = AuthPage.LOGIN,
                switchingNetwork = false,
                busy = true,
                refreshing = false,
                selectedQuota = null,
                emailCodeCooldownUntil = null,
                qrLogin = null,
                quotas = emptyList(),
                latency = emptyMap(),
                measuring = false,
                authCodeSent = false,
                error = null,
                notice = null,
                selectedNodeId = null,
                tunnelMode = null,
                readAnnouncementIds = emptySet(),
                websiteSession = null,
                serviceInbox = ServiceView(),
                inviteView = InviteView()
            )
        }
        // The session is set to null only after the IO clean-up succeeds. If the clean-up fails,
        // the session stays, an error is shown, and busy is still cleared.
        accountJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { clearSignedOutSession() }
                mutable.update { it.copy(session = null) }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling accountJob ends the coroutine instead of being shown
                // as a config error.
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(error = error.serviceProblem(CONFIG_ERROR)) }
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Does nothing without a session. Any earlier refresh and the pending expiry timer are
     * cancelled before a new refresh starts.
     */
    fun refreshProfile() {
        val session = state.value.session ?: return
        profileJob?.cancel()
        planExpiryJob?.cancel()
        mutable.update { it.copy(refreshing = true, notice = null) }
        profileJob = viewModelScope.launch {
            // supervisorScope keeps a failing child of the refresh from cancelling its sibling
            // children.
            supervisorScope { refreshProfileSession(session) }
        }
    }

    /**
     * A timer is set only when the quota has an expiry, the plan is not already marked EXPIRED,
     * and accessAt(expiresAt) reports EXPIRED. Example: expiresAt = 1000 s and now = 999_500 ms
     * gives a 500 ms delay; an expiry in the past gives 1 ms.
     */
    internal fun schedulePlanExpiry(session: AccountSession, quota: SubscriptionStatus?) {
        val expiresAt = quota?.expiresAt ?: return
        if (state.value.planAttention == PlanAttention.EXPIRED) return
        if (quota.accessAt(expiresAt) != SubscriptionAccess.EXPIRED) return
        // expiresAt is in seconds; wait at least one millisecond.
        val delayMillis = (expiresAt * 1_000L - System.currentTimeMillis()).coerceAtLeast(1L)
        planExpiryJob = viewModelScope.launch {
            schedulePlanExpiryDelay(delayMillis, session, quota)
        }
    }

    /**
     * A call made while measuring works as a stop: it cancels the job and returns. Example:
     * nodeIds [a, b, x] with profile nodes a, b, c measures only {a, b}.
     */
    fun measureNodes(nodeIds: List<String>) {
        val currentProfile = profile ?: return
        if (state.value.measuring) {
            latencyJob?.cancel()
            return
        }
        if (isChanging() || state.value.refreshing) return
        val availableIds = currentProfile.nodes.map(TunnelNode::id).toSet()
        val measuredIds = nodeIds.toSet().intersect(availableIds)
        if (measuredIds.isEmpty()) return
        latencyJob = viewModelScope.launch {
            // Old latencies for the measured ids are removed first, so the check after the batch
            // counts only fresh results.
            mutable.update {
                it.copy(
                    latency = it.latency - measuredIds,
                    measuring = true
                )
            }
            try {
                supervisorScope { measureNodesBatch(measuredIds, currentProfile) }
                // If not one of the measured ids got a latency entry, a notice is shown instead of
                // an error.
                if (measuredIds.none { it in state.value.latency }) {
                    note(
                        Copy(
                            zh = "没有可用的测速结果。",
                            en = "No latency results were available."
                        )
                    )
                }
            } finally {
                // Only reset the flag if the profile was not replaced meanwhile.
                if (profile === currentProfile) {
                    mutable.update {
                        it.copy(measuring = false)
                    }
                }
            }
        }
    }
}
