/*
 * Holds the app state in one flow and runs invite commission actions and support ticket actions
 * against it. Each public entry point first reads state.value and returns unless the matching
 * service section is shown and no conflicting work is running. It then launches a coroutine in
 * viewModelScope that writes results back through mutable.update. Every invite mutation takes the
 * same path: mark the mutation, call the repository, record a success counter or a bilingual
 * error, then reload the overview. Ticket loads cancel the previous serviceJob before starting.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.CommissionChangedException
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.InviteRepository
import com.zalmerex.vpn.data.ServiceException
import com.zalmerex.vpn.data.ServiceProblem
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * Set by mutateInvite. A new launch only happens while invite.mutation is null, so this path
     * runs at most one invite mutation at a time.
     */
    private var inviteMutationJob: Job? = null
    /**
     * openTicket cancels this before it launches a new load, so a slower load of an earlier ticket
     * can't overwrite the newer one.
     */
    private var serviceJob: Job? = null
    private val repository: AccountRepository
    private val sections: ServiceFeatures
    private val invitations: InviteRepository
    private val mutable: MutableStateFlow<AppState>
    private val state: StateFlow<AppState>

    fun withdrawCommission(
        method: String,
        account: String,
        expectedAvailableCents: BigDecimal,
        expectedCurrencyCode: String? = null,
    ) {
        // The trimmed value is the one checked and the one sent to withdraw, so surrounding
        // whitespace never reaches the service.
        val trimmedAccount = account.trim()
        // A payout account must be non-blank and free of control characters.
        if (trimmedAccount.isEmpty() || trimmedAccount.any(Char::isISOControl) ||
            expectedAvailableCents.signum() <= 0
        ) return
        // A null here means the options no longer match, or another mutation is running.
        // checkedCommissionOptions has already set any error to show.
        val options = checkedCommissionOptions(
            expectedAvailableCents = expectedAvailableCents,
            expectedCurrencyCode = expectedCurrencyCode,
        ) ?: return
        // The amount can still match while withdrawals have closed or the chosen method was
        // dropped. Both cases show the same changed-commission error instead of sending the
        // request.
        if (options.withdrawalsClosed || !options.withdrawalMethods.contains(method)) {
            mutable.update {
                it.copy(
                    invite = it.invite.copy(actionError = COMMISSION_CHANGED_ERROR),
                )
            }
            return
        }
        // The confirmed amount goes with the currency from the current options. When the caller
        // passed no currency, that option currency is used unchecked.
        mutateInvite(InviteMutation.WITHDRAW) { session ->
            invitations.withdraw(
                session,
                method,
                trimmedAccount,
                expectedAvailableCents,
                options.currencyCode,
            )
        }
    }

    // Returns the current commission options only while they still match what the user confirmed.
    private fun checkedCommissionOptions(
        expectedAvailableCents: BigDecimal,
        expectedCurrencyCode: String?,
    ): CommissionOptions? {
        val current = state.value
        // A running mutation returns null without setting an error, so a repeated tap is ignored
        // instead of reported as a change.
        if (
            current.service != ServiceSection.INVITES ||
            current.invite.mutation != null
        ) return null
        val overview = current.invite.overview
        val options = overview?.options
        // compareTo ignores BigDecimal scale, so 100 and 100.00 match. A null available commission
        // gives a null result, which is not 0, so it counts as changed.
        if (
            overview == null ||
            options == null ||
            overview.statistics.availableCommissionCents
                ?.compareTo(expectedAvailableCents) != 0 ||
            expectedCurrencyCode != null &&
            options.currencyCode != expectedCurrencyCode
        ) {
            mutable.update {
                it.copy(invite = it.invite.copy(actionError = COMMISSION_CHANGED_ERROR))
            }
            return null
        }
        return options
    }

    private fun mutateInvite(
        action: InviteMutation,
        work: suspend (AccountSession) -> Unit,
    ) {
        // A missing session, the wrong section, an overview still loading or a mutation in flight
        // all return silently.
        val current = state.value
        val session = current.session ?: return
        if (
            current.service != ServiceSection.INVITES ||
            current.invite.loading ||
            current.invite.mutation != null
        ) return
        // Clears the previous error and any generated link before the work starts, so stale
        // results never show beside the new action.
        updateInvite(session) {
            it.copy(
                mutation = action,
                actionError = null,
                generatedLink = null,
            )
        }
        inviteMutationJob = viewModelScope.launch {
            try {
                work(session)
                updateInvite(session) {
                    // Success bumps a counter, for example withdrawnAt 3 to 4, so a repeat of the
                    // same successful action still changes the state. GENERATE also flags its
                    // result as unclaimed.
                    when (action) {
                        InviteMutation.GENERATE -> it.copy(
                            generationUnclaimed = true,
                            generationCheckNonce = it.generationCheckNonce + 1,
                        )
                        InviteMutation.TRANSFER -> it.copy(
                            transferredAt = it.transferredAt + 1,
                        )
                        InviteMutation.WITHDRAW -> it.copy(
                            withdrawnAt = it.withdrawnAt + 1,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being shown
                // as a failed action.
                throw e
            } catch (e: Exception) {
                updateInvite(session) {
                    it.copy(actionError = inviteActionError(e, action))
                }
            }
            // The reload runs after both success and failure, so the overview always reflects the
            // server after any attempt.
            updateInvite(session) {
                it.copy(mutation = null, loading = true)
            }
            try {
                val overview = invitations.loadInviteOverview(session)
                updateInvite(session) { current ->
                    current.copy(
                        loading = false,
                        mutation = null,
                        overview = overview,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed reload clears the overview. A later withdraw then fails
                // checkedCommissionOptions until a reload succeeds.
                updateInvite(session) {
                    it.copy(
                        loading = false,
                        overview = null,
                        loadError = serviceProblem(e, LOAD_ERROR),
                    )
                }
            }
        }
    }

    /**
     * A changed commission and a Rejected problem get fixed messages, and Conflict goes through
     * serviceProblem with MUTATION_ERROR as fallback. For any other failure of a transfer or
     * withdrawal the outcome is unknown, so the user is told to verify before retrying.
     */
    private fun inviteActionError(
        error: Exception,
        action: InviteMutation,
    ): Copy = when (error) {
        is CommissionChangedException -> COMMISSION_CHANGED_ERROR
        else -> when ((error as? ServiceException)?.problem) {
            ServiceProblem.Rejected -> Copy(
                "服务未接受本次操作。",
                "The service declined this request.",
            )
            ServiceProblem.Conflict -> serviceProblem(error, MUTATION_ERROR)
            else -> when (action) {
                InviteMutation.GENERATE -> MUTATION_ERROR
                InviteMutation.TRANSFER -> Copy(
                    "无法确认划转结果，请先核对佣金与账户余额。",
                    "The transfer result couldn’t be confirmed. Check your commission and account balances.",
                )
                InviteMutation.WITHDRAW -> Copy(
                    "无法确认提现申请是否提交成功，请先查看我的工单。",
                    "The withdrawal result couldn’t be confirmed. Check My tickets before submitting again.",
                )
            }
        }
    }

    // Applies the change only while the given session is still the active one.
    private fun updateInvite(
        session: AccountSession,
        transform: (InviteView) -> InviteView,
    ) {
        // Sessions are compared by equality, so work that finishes after a sign-out or an account
        // switch leaves the new state untouched.
        mutable.update {
            if (it.session == session) {
                it.copy(invite = transform(it.invite))
            } else {
                it
            }
        }
    }

    fun createTicket(subject: String, content: String) {
        mutateSection(ServiceSection.TICKETS) { session ->
            sections.createTicket(session, subject, content)
        }
    }

    fun openTicket(id: Int) {
        if (state.value.service != ServiceSection.TICKETS) {
            return
        }
        val session = state.value.session ?: return
        serviceJob?.cancel()
        // Reopening the same ticket keeps its current entries visible while they reload. A
        // different id starts from an empty ServiceView.
        mutable.update {
            val service = it.serviceView
            it.copy(
                serviceView = (
                    if (service.ticketId == id) {
                        service
                    } else {
                        null
                    }
                    ?: ServiceView(ticketId = id)
                ).copy(loading = true, error = null),
            )
        }
        serviceJob = viewModelScope.launch {
            try {
                val thread = sections.ticket(id, session)
                // The fresh ServiceView replaces the old one entirely, which also resets loading
                // and error.
                mutable.update {
                    it.copy(
                        serviceView = ServiceView(
                            entries = thread.entries,
                            ticketId = id,
                            canReply = thread.canReply,
                            canClose = thread.canClose,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // When handleExpired returns true for this error, the coroutine ends without
                // recording a load error.
                if (handleExpired(e, session)) return@launch
                mutable.update {
                    it.copy(
                        serviceView = it.serviceView.copy(
                            loading = false,
                            error = serviceProblem(
                                e,
                                LOAD_ERROR,
                            ),
                        ),
                    )
                }
            }
        }
    }

    fun replyTicket(id: Int, content: String) {
        val service = state.value.serviceView
        // A reply goes out only for the ticket that is open and only when its last load allowed
        // replies.
        if (service.ticketId != id || !service.canReply) return
        mutateSection(ServiceSection.TICKETS, id) { session ->
            sections.replyTicket(session, id, content)
        }
    }

}
