/*
 * Keeps the account screen's state in one MutableStateFlow of AppState, changed only through copy
 * updates; each public method checks the current snapshot before it launches work in
 * viewModelScope. Opening the official website asks the repository for a handoff URL and falls
 * back to the plain site on errors that are not session expiry. It then publishes a one-shot
 * browser request that the UI must claim through consumeWebsiteBrowser. Refreshing the service
 * cancels any earlier account load, reloads the configuration, restores or clears the session, and
 * loads auth requirements only when no issue was recorded.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file is one excerpt of the AppModel class. It covers the official website
// handoff, the service refresh and loading, and switching the auth page.
// Members used here but declared in other parts of the class:
//   private fun loadAuthRequirements(force: Boolean = false)
//   private fun enterSession(session: AccountSession)
//   fun signOut()
//   fun handleExpired(error: Exception, session: AccountSession): Boolean
class AppModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountRepository(application)
    /**
     * Holds at most one unclaimed browser request; while it is non-null, openOfficialWebsite
     * refuses to start another handoff.
     */
    private val pendingWebsiteBrowser = MutableStateFlow<WebsiteBrowserRequest?>(null)
    private var accountJob: Job? = null
    private var websiteJob: Job? = null
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable

    fun openOfficialWebsite() {
        val current = state.value
        val session = current.session ?: return
        val website = current.website ?: return
        // Besides these checks, the openingWebsite flag set just below means a double tap starts
        // only one handoff.
        if (current.tab != Tab.MORE ||
            current.service != null ||
            current.openingWebsite ||
            pendingWebsiteBrowser.value != null
        ) {
            return
        }
        mutable.update { it.copy(openingWebsite = true) }
        websiteJob = viewModelScope.launch {
            // Always clear the opening state when the handoff finishes, fails or is cancelled.
            try {
                val handoff = try {
                    repository.createWebsiteHandoff(session, website) ?: website
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A job cancelled while the call was failing stops here with a
                    // CancellationException instead of falling back or handling expiry.
                    coroutineContext.ensureActive()
                    // Gives up when a different session object is now active, or when
                    // handleExpired returns true for this error.
                    if (
                        state.value.session !== session ||
                        handleExpired(error, session)
                    ) {
                        return@launch
                    }
                    // Open the plain official page instead.
                    website
                }
                coroutineContext.ensureActive()
                val latest = state.value
                // State may have changed during the suspended call, so the request is published
                // only if the same session instance, website, repository URL, tab and empty
                // service still hold.
                if (
                    latest.session === session &&
                    latest.website == website &&
                    repository.websiteUrl == website &&
                    latest.tab == Tab.MORE &&
                    latest.service == null
                ) {
                    pendingWebsiteBrowser.value = WebsiteBrowserRequest(handoff)
                }
            } finally {
                mutable.update {
                    // Clears the flag only for the session that started the handoff; if another
                    // session is active by now, its state is left as it is.
                    if (it.session === session) it.copy(openingWebsite = false) else it
                }
            }
        }
    }

    fun consumeWebsiteBrowser(request: WebsiteBrowserRequest): Boolean {
        // Succeeds only while the pending value still equals request, so a repeated or stale
        // consume returns false and cannot clear a newer request.
        return pendingWebsiteBrowser.compareAndSet(request, null)
    }

    fun retryAuthRequirements() = loadAuthRequirements(force = true)

    fun refreshService() {
        val current = state.value
        // Ignored while another account action, boot or code send is running; otherwise the
        // earlier load is cancelled so that only one loadService runs at a time.
        if (current.busy || current.booting || current.authCodeSending) return
        accountJob?.cancel()
        accountJob = viewModelScope.launch { loadService() }
    }

    private suspend fun loadService() {
        mutable.update { it.copy(booting = true, accountIssue = null) }
        try {
            try {
                repository.loadServiceConfiguration()
                mutable.update {
                    it.copy(
                        website = repository.websiteUrl,
                        crispUrl = repository.crispUrl,
                    )
                }
                val restored = repository.restoreSession()
                if (restored != null) {
                    enterSession(restored)
                } else if (state.value.session != null) {
                    // No stored session could be restored; return to the signed-out state.
                    signOut()
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancellation, such as one from refreshService replacing this
                // job, is not recorded as a configuration error.
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(accountIssue = serviceProblem(error, CONFIG_ERROR)) }
            }
        } finally {
            // Runs on cancellation too, so booting never stays true; accountIssue was cleared at
            // the start, so a cancelled load still goes on to loadAuthRequirements.
            mutable.update { it.copy(booting = false) }
            // Load auth requirements only when the service loaded without an issue.
            if (state.value.accountIssue == null) loadAuthRequirements()
        }
    }

    fun showAuthPage(page: AuthPage) {
        val current = state.value
        // Ignored when signed in, busy, sending a code, or already on the requested page.
        if (current.session != null || current.busy || current.authCodeSending || current.authPage == page) return
        mutable.update {
            it.copy(
                authPage = page,
                passwordVisible = false,
                accountIssue = null,
            )
        }
        loadAuthRequirements()
    }

    companion object {
        private val CONFIG_ERROR = Copy(
            "无法连接服务",
            "Unable to connect to the service",
        )
    }
}
