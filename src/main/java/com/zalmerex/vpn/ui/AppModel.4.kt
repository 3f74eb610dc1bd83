/*
 * An Android view model that keeps the whole UI state in one MutableStateFlow, exposed read-only
 * as state, and runs account actions against it. Each entry point reads a snapshot, returns at
 * once if a guard flag shows other work in progress, sets its own flag, then launches a coroutine
 * in viewModelScope whose finally clears that flag. Auth requests go through authAction, and their
 * failures become localized errors in reportAuthError. enterSession switches to the signed-in
 * experience by resetting auth and per-account fields before calling refreshProfile.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.ServiceException
import com.zalmerex.vpn.data.ServiceProblem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountRepository(application)
    private val checkout = CheckoutFlow(repository, viewModelScope)
    /**
     * The flow is given the model's own note function as its callback.
     */
    private val updateInstall = UpdateInstallFlow(::note)
    private val pendingWebsiteBrowser = MutableStateFlow<WebsiteBrowserRequest?>(null)
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable
    private var accountJob: Job? = null
    private var authRequirementsJob: Job? = null
    private var websiteJob: Job? = null
    private var beforeAnnouncements: Pair<ServiceSection, ServiceView>? = null

    /** Confirm a password reset with the emailed code. */
    fun resetPassword(email: String, password: String, code: String) {
        // The work runs only while the reset page is showing, so the guards in authAction decide
        // whether anything happens.
        authAction(AuthPage.RESET, RESET_ERROR) {
            repository.resetPassword(email.trim(), password, code.trim())
            // The reset itself succeeded; only the saved login may be left behind.
            val message = try {
                repository.forgetRememberedLogin(email.trim())
                Copy("密码已重设，请重新登录。", "Password reset. Sign in with your new password.")
            } catch (failure: ServiceException) {
                Copy("密码已重设，无法清除设备保存的旧密码。", "Password reset, but the saved password could not be removed.")
            }
            // After a reset the user returns to the login page, with no pending code dialog or
            // stale error.
            mutable.update {
                it.copy(
                    authPage = AuthPage.LOGIN,
                    authCodeSentDialog = false,
                    authError = null,
                )
            }
            note(message)
        }
    }

    /** Email a verification code; a resend waits at least a minute after the last one. */
    fun sendAuthCode(email: String) {
        val snapshot = state.value
        // Codes are sent only from a non-login page while signed out and while no other auth, boot
        // or requirements work is running.
        if (snapshot.authPage == AuthPage.LOGIN || snapshot.session != null || snapshot.busy || snapshot.booting || snapshot.authCodeSending || snapshot.authRequirementsLoading) return
        val sentAt = snapshot.authCodeSentAt
        // elapsedRealtime is monotonic, so changing the clock does not shorten the wait; for
        // example, a send at 100000 ms blocks a retry at 130000 ms, since 30000 < 60000.
        if (email.isBlank() || (sentAt != null && SystemClock.elapsedRealtime() - sentAt < 60_000L)) return
        // authCodeSending is set before launching, so a second call in the meantime fails the
        // guard above.
        mutable.update { it.copy(authCodeSending = true, authCodeSentDialog = false, authError = null) }
        // Shares the accountJob slot with authAction.
        accountJob = viewModelScope.launch {
            try {
                repository.sendEmailCode(email.trim())
                mutable.update {
                    it.copy(
                        authCodeSentAt = SystemClock.elapsedRealtime(),
                        authCodeSentDialog = true,
                        websiteUrl = repository.websiteUrl,
                        crispUrl = repository.crispUrl,
                    )
                }
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so that a cleared scope is not shown as an auth error;
                // the finally block still runs.
                throw failure
            } catch (failure: Exception) {
                reportAuthError(failure, CODE_ERROR)
            } finally {
                mutable.update { it.copy(authCodeSending = false) }
            }
        }
    }

    /** Dismiss the modal confirmation shown after an email code has been sent. */
    fun dismissAuthCodeSentDialog() {
        mutable.update { it.copy(authCodeSentDialog = false) }
    }

    /** Run an auth request while [page] is showing and no other account work is in progress. */
    private fun authAction(page: AuthPage, fallback: Copy, work: suspend () -> Unit) {
        val snapshot = state.value
        // The login page may act while requirements are still loading, but the other pages wait
        // for them.
        if (snapshot.session != null || snapshot.authPage != page || snapshot.busy || snapshot.booting || snapshot.authCodeSending || (page != AuthPage.LOGIN && snapshot.authRequirementsLoading)) return
        mutable.update { it.copy(busy = true, authError = null) }
        accountJob = viewModelScope.launch {
            try {
                work()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                reportAuthError(failure, fallback)
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    /** Show a localized auth failure; a captcha requirement, once raised, stays raised. */
    private fun reportAuthError(failure: Exception, fallback: Copy) {
        // Only a ServiceException carrying CAPTCHA_REQUIRED raises the captcha flag; any other
        // failure just gets the fallback or mapped copy.
        val captcha = failure is ServiceException && failure.problem == ServiceProblem.CAPTCHA_REQUIRED
        val copy = serviceProblem(failure, fallback)
        mutable.update {
            it.copy(
                authCaptchaRequired = it.authCaptchaRequired || captcha,
                websiteUrl = repository.websiteUrl,
                crispUrl = repository.crispUrl,
                authError = copy,
            )
        }
    }

    /** Switch to the signed-in experience for [session] and load the first snapshot. */
    private fun enterSession(session: AccountSession) {
        checkout.clearSession()
        // Update state is kept only when the same account signs in again.
        val sameAccount = state.value.session == session
        // A different account drops any in-progress update install, matching the reset of the
        // update fields below.
        if (!sameAccount) updateInstall.cancel()
        authRequirementsJob?.cancel()
        websiteJob?.cancel()
        // Pending browser and announcement state from the previous context is discarded, so it
        // cannot leak into the new session.
        pendingWebsiteBrowser.value = null
        beforeAnnouncements = null
        mutable.update {
            it.copy(
                session = session,
                authPage = AuthPage.LOGIN,
                authCaptchaSiteKey = null,
                authCaptchaRequired = false,
                authCodeSentAt = null,
                authError = null,
                authCodeSentDialog = false,
                authRequirementsLoading = false,
                websiteUrl = repository.websiteUrl,
                crispUrl = repository.crispUrl,
                tab = Tab.HOME,
                booting = true,
                notices = null,
                update = if (sameAccount) it.update else null,
                updatePrompt = if (sameAccount) it.updatePrompt else null,
                offeredUpdatePrompts = if (sameAccount) it.offeredUpdatePrompts else emptySet(),
                openWebsiteRequest = null,
                serviceView = ServiceView(),
                inviteView = InviteView(),
                inviteError = null,
                inviteRefreshing = false,
                inviteCopied = false,
                paymentResultPending = false,
                paymentResult = null,
            )
        }
        // Runs after the state update, so the profile load sees the new session with booting
        // already set.
        refreshProfile()
    }

}
