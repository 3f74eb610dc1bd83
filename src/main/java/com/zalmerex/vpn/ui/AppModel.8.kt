package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.InviteRepository
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps all screen state in one MutableStateFlow of AppState. Public methods read state.value to
 * get the current session, then launch coroutines in viewModelScope and write their results back
 * with update. The JvmOverloads constructor lets the backend default to NativeVpnBackend, so a
 * factory can pass only the Application.
 */
class AppModel @JvmOverloads constructor(
    application: Application,
    backend: VpnBackend = NativeVpnBackend(application),
) : AndroidViewModel(application) {
    private val repository = AccountRepository(application, backend)
    private val invitations = InviteRepository(application, backend)
    private val sections = ServiceFeatures(application, backend)
    /**
     * This is the single source of truth, exposed read-only through state. Every change goes
     * through update, so each coroutine applies its change to the latest value rather than
     * overwriting another's.
     */
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    /**
     * These are handles to running loads, kept so that a new load can cancel the one it replaces.
     */
    private var inviteOverviewJob: Job? = null
    private var inviteDetailsJob: Job? = null
    private var serviceJob: Job? = null

    private fun loadSection(section: ServiceSection) {
        // The earlier section load is cancelled first so that a slow response for a previous
        // section cannot overwrite the view for this one.
        serviceJob?.cancel()
        if (section == ServiceSection.INVITES) {
            refreshInvites()
            return
        }
        val session = state.value.session
        // Without a session the view is reset with loading false and nothing is fetched. With a
        // session it shows loading until the coroutine below replaces it with content or an error.
        mutable.update {
            it.copy(
                service = ServiceView(loading = session != null),
            )
        }
        session ?: return
        serviceJob = viewModelScope.launch {
            try {
                val response = sections.load(section, session)
                mutable.update {
                    it.copy(
                        service = ServiceView(
                            content = response,
                        ),
                    )
                }
            } catch (error: CancellationException) {
                // Rethrowing cancellation stops a load cancelled by a newer one from being shown
                // as a load error by the generic catch below.
                throw error
            } catch (error: Exception) {
                // When handleExpired returns true it has dealt with the expired session, so no
                // error is shown for this section.
                if (handleExpired(error, session)) return@launch
                mutable.update {
                    it.copy(
                        service = ServiceView(
                            error = error.serviceProblem(LOAD_ERROR),
                        ),
                    )
                }
            }
        }
    }

    fun refreshInvites() {
        val current = state.value
        val session = current.session ?: return
        // A refresh is ignored while the overview is already loading or an invite mutation is
        // running.
        if (current.service != ServiceSection.INVITES || current.invite.loading || current.invite.mutation != null) return
        refreshInviteData(session)
    }

    private fun refreshInviteData(session: AccountSession) {
        inviteOverviewJob?.cancel()
        inviteDetailsJob?.cancel()
        // The paged list is reset to page 1 with hasMore true, so the loadMoreCommission call at
        // the end starts fresh. detailsLoading is cleared here because loadMoreCommission returns
        // early while it is set, and its job was just cancelled.
        mutable.update {
            it.copy(
                invite = it.invite.copy(
                    loading = true,
                    problem = null,
                    records = emptyList(),
                    hasMore = true,
                    detailsLoading = false,
                    detailsProblem = null,
                    nextPage = 1,
                ),
            )
        }
        inviteOverviewJob = viewModelScope.launch {
            try {
                val response = invitations.overview(session)
                updateInvite(session) {
                    it.copy(
                        loading = false,
                        overview = response,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!handleExpired(error, session)) {
                    updateInvite(session) {
                        it.copy(
                            loading = false,
                            problem = error.serviceProblem(LOAD_ERROR),
                            overview = null,
                        )
                    }
                }
            }
        }
        // This starts page 1 of the records alongside the overview request. The two jobs write
        // different fields of the invite state.
        loadMoreCommission(session)
    }

    fun loadMoreCommission() {
        val current = state.value
        val session = current.session ?: return
        if (current.service != ServiceSection.INVITES) return
        loadMoreCommission(session)
    }

    private fun loadMoreCommission(session: AccountSession) {
        val invite = state.value.invite
        // These guards allow at most one page request at a time, which is why inviteDetailsJob is
        // reassigned without being cancelled.
        if (!invite.hasMore || invite.detailsLoading || invite.mutation != null) return
        // The page is captured before launching, so the page requested and the page + 1 stored
        // afterwards always match.
        val page = invite.nextPage
        updateInvite(session) {
            it.copy(detailsLoading = true, detailsProblem = null)
        }
        inviteDetailsJob = viewModelScope.launch {
            try {
                val response = invitations.details(session, page)
                updateInvite(session) {
                    // For example, with held ids 1,2,3, a page returning 3,4 gives 1,2,3,4; size 4
                    // > 3, so hasMore follows the response. A page returning 2,3 leaves the size
                    // at 3, so hasMore becomes false.
                    val combined = (it.records + response.records).distinctBy { record -> record.id }
                    it.copy(
                        detailsLoading = false,
                        records = combined,
                        // Stop paging once a page adds no new records.
                        hasMore = response.hasMore && combined.size > it.records.size,
                        nextPage = page + 1,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure nextPage stays unchanged, so the next loadMoreCommission call
                // requests the same page again.
                if (handleExpired(error, session)) return@launch
                updateInvite(session) {
                    it.copy(
                        detailsLoading = false,
                        detailsProblem = error.serviceProblem(LOAD_ERROR),
                    )
                }
            }
        }
    }

    fun clearInviteActionFeedback() {
        mutable.update {
            // While a mutation runs, its message and problem are kept; the update returns the
            // state unchanged.
            if (it.invite.mutation != null) {
                it
            } else {
                it.copy(
                    invite = it.invite.copy(
                        message = null,
                        actionProblem = null,
                    ),
                )
            }
        }
    }

    fun createInvitation() {
        mutateInvite(InviteMutation.GENERATE) { session ->
            invitations.createCode(session)
        }
    }

    fun transferCommission(
        cents: Long,
        expectedAvailableCents: BigDecimal,
        expectedCurrencyCode: String? = null,
    ) {
        // Amounts of zero or less, or above the balance the caller saw, return without a request.
        // For example, 1200 cents against an expected 1000 is rejected.
        if (cents <= 0L || cents.toBigDecimal() > expectedAvailableCents) return
        // Nothing is sent when checkedCommissionOptions returns null. Its currency code, not the
        // caller's argument, is passed to transfer.
        val options = checkedCommissionOptions(expectedAvailableCents, expectedCurrencyCode) ?: return
        mutateInvite(InviteMutation.TRANSFER) { session ->
            invitations.transfer(
                session = session,
                cents = cents,
                expectedAvailableCents = expectedAvailableCents,
                expectedCurrencyCode = options.currencyCode,
            )
        }
    }

    companion object {
        /**
         * Shared fallback text passed to serviceProblem by all three loaders.
         */
        private val LOAD_ERROR = Copy("加载服务信息失败。", "Could not load service details.")
    }
}
