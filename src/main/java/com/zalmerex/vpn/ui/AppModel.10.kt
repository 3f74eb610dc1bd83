package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.BuildConfig
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.ServiceException
import com.zalmerex.vpn.data.ServiceProblem
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the app's screen state in one flow and runs support-section changes against the signed-in
 * session, cancelling any earlier change before starting a new one.
 */
class AppModel(
    application: Application,
) : AndroidViewModel(application) {
    private val service = ServiceGateway(BuildConfig.API_BASE_URL)
    private val tunnelManager = TunnelManager(application)

    private val serviceFeatures = ServiceFeatures(service)
    /**
     * The single change currently running; mutateService cancels it before launching the next, so
     * at most one change is in flight.
     */
    private var serviceJob: Job? = null

    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable.asStateFlow()

    /**
     * If the tunnel manager exposes no service, this falls back to a flow that keeps the default
     * TunnelStatus, because nothing else holds a reference to it.
     */
    val tunnel: StateFlow<TunnelStatus> =
        tunnelManager.service?.status
            ?.stateIn(viewModelScope, SharingStarted.Eagerly, TunnelStatus())
            ?: MutableStateFlow(TunnelStatus())

    fun closeTicket(id: Int) {
        // Acts only on the ticket that is currently open and closable; with ticket 7 open,
        // closeTicket(5) returns without doing anything.
        if (mutable.value.serviceView.ticketId != id || !mutable.value.serviceView.canClose) return
        mutateService(ServiceSection.TICKETS, ticketId = id) { current -> serviceFeatures.closeTicket(current, id) }
    }

    // Runs a change for the open section, then reloads either the section list or the open ticket.
    private fun mutateService(
        section: ServiceSection,
        ticketId: Int? = null,
        work: suspend (AccountSession) -> Unit,
    ) {
        // Without a session there is nothing to act for, so the call is dropped.
        val current = mutable.value.session ?: return
        // Ignores calls made while a load is running or after the user has moved to another
        // section, so repeated taps start no second change.
        if (mutable.value.serviceView.loading || mutable.value.service != section) return
        serviceJob?.cancel()
        serviceJob = viewModelScope.launch {
            // Sets the loading flag and clears the previous error before the change runs.
            mutable.update { it.copy(serviceView = it.serviceView.copy(loading = true, error = null)) }
            try {
                work(current)
                // The success message is set as soon as the change succeeds and before the reload,
                // so a failing reload shows it together with an error.
                note(
                    Copy(
                        chinese = "操作已完成。",
                        english = "Done.",
                    ),
                )
                if (ticketId == null) {
                    val entries = serviceFeatures.load(section, current)
                    // Builds a new view from only the loaded entries, leaving every other field at
                    // its default.
                    mutable.update { it.copy(serviceView = ServiceView(entries = entries)) }
                } else {
                    val loadedTicket = serviceFeatures.ticket(ticketId, current)
                    mutable.update {
                        it.copy(
                            serviceView = ServiceView(
                                entries = loadedTicket.entries,
                                ticketId = ticketId,
                                canReply = loadedTicket.canReply,
                                canClose = loadedTicket.canClose,
                            ),
                        )
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancellation from a newer call never shows up as an error.
                throw cancelled
            } catch (failure: Exception) {
                // An expired session has already signed the user out, so no error is stored in
                // that case.
                if (!handleExpiredSession(failure, current)) {
                    mutable.update {
                        it.copy(
                            serviceView = it.serviceView.copy(
                                loading = false,
                                error = serviceProblem(failure, MUTATION_ERROR),
                            ),
                        )
                    }
                }
            }
        }
    }

    // Signs out when the service rejects the session that is still the current one.
    private fun handleExpiredSession(error: Exception, current: AccountSession): Boolean {
        // Comparing against the current session stops a late failure from an older session from
        // signing out a user who has since signed in again.
        if ((error as? ServiceException)?.problem == ServiceProblem.SIGN_IN_REQUIRED && state.value.session == current) {
            signOut()
            note(
                Copy(
                    chinese = "登录已过期，请重新登录。",
                    english = "Your session has expired. Sign in again.",
                ),
            )
            return true
        }
        return false
    }

    private fun connected(): Boolean = tunnel.value.phase == TunnelPhase.CONNECTED

    /**
     * True only while the tunnel is between states, either connecting or disconnecting.
     */
    private fun operating(): Boolean =
        setOf(TunnelPhase.CONNECTING, TunnelPhase.DISCONNECTING).contains(tunnel.value.phase)

    private fun note(message: Copy) {
        // Replaces any earlier feedback, so the most recent message wins.
        mutable.update { it.copy(feedback = message) }
    }

    private data class RunningUpdateCheck(
        val target: UpdateCheckTarget,
        val job: Job,
    )

    companion object {
        /**
         * Passed to serviceProblem together with the failure whenever a change does not complete.
         */
        private val MUTATION_ERROR = Copy(
            "操作未完成，请重试。",
            "The action did not complete. Try again.",
        )
    }
}
