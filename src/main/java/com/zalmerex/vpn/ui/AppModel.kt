/*
 * A view model that holds the whole screen state in one StateFlow and hands checkout and APK
 * installation to helper flows whose outputs it re-exposes. Tunnel status passes through a status
 * collector, and a second collector reacts when a signed-in user's tunnel reaches Connected on a
 * connection not yet checked. On that event it checks for an Android update once for that
 * connection. Navigation needs a session and a true result from checkout.leave() before it changes
 * the tab or service section; section content then loads through loadSection. The bilingual Copy
 * values in the companion feed note() for user-facing messages.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.BuildConfig
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.ApkUpdateDownloader
import com.zalmerex.vpn.data.ApkUpdateException
import com.zalmerex.vpn.data.ApkUpdateProblem
import com.zalmerex.vpn.data.AppLanguage
import com.zalmerex.vpn.data.CheckoutRepository
import com.zalmerex.vpn.data.CommissionChangedException
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.DarkMode
import com.zalmerex.vpn.data.InviteRepository
import com.zalmerex.vpn.data.RegisterRequest
import com.zalmerex.vpn.data.RememberedLogin
import com.zalmerex.vpn.data.ResetPasswordRequest
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.data.SendEmailCodeRequest
import com.zalmerex.vpn.data.ServiceException
import com.zalmerex.vpn.data.ServiceProblem
import com.zalmerex.vpn.data.SubscriptionAccess
import com.zalmerex.vpn.data.SubscriptionStatus
import com.zalmerex.vpn.data.ThemeChoice
import com.zalmerex.vpn.data.signInWithCredentials
import com.zalmerex.vpn.tunnel.TunnelNode
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelProfile
import com.zalmerex.vpn.tunnel.TunnelStatus
import com.zalmerex.vpn.tunnel.VpnTunnel
import com.zalmerex.vpn.tunnel.ZalmeRexVpnService
import java.io.File
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class AppModel(application: Application) : AndroidViewModel(application) {
    /**
     * A pending connect that is waiting for the permission result; while it is set, further taps
     * do not ask for permission again.
     */
    internal var vpnRequest: Triple<TunnelProfile, String, RouteMode>? = null

    private var accountJob: Job? = null
    private var authRequirementsJob: Job? = null
    private var profileJob: Job? = null
    /**
     * Cancelled by navigate when it switches sections, so a load still running for the old section
     * stops.
     * openTicket cancels it before it launches a new load, and mutateService before it launches
     * the next change, so a slower earlier load can't overwrite the newer one.
     */
    private var serviceJob: Job? = null
    private var websiteJob: Job? = null
    /**
     * Holds the latest deletion of the remembered login, which later reads and sign-in join.
     */
    private var forgetLoginJob: Job? = null
    private var inviteDetailsJob: Job? = null
    /**
     * Set by mutateInvite. A new launch only happens while invite.mutation is null, so this path
     * runs at most one invite mutation at a time.
     */
    private var inviteMutationJob: Job? = null
    private var inviteOverviewJob: Job? = null
    private var planExpiryJob: Job? = null

    /**
     * Holds the service section and view that were showing before showAnnouncements switched to
     * NEWS. Null means nothing is saved, and navigate resets it to null whenever it changes the
     * tab or section. closeService goes back to them from NEWS; showService and closeService both
     * clear it.
     */
    private var beforeAnnouncements: Pair<ServiceSection?, ServiceView?>? = null
    /**
     * Set by measureNodes; a second measureNodes call while measuring, or sign-out, cancels it.
     */
    internal var latencyJob: Job? = null
    /**
     * Slot for the single in-flight update check; a non-null value blocks new checks, and the
     * check's finally block clears it only while it still owns the slot.
     */
    internal var runningUpdateCheck: RunningUpdateCheck? = null
    /**
     * connectedAt of the connection whose update check last finished or failed, so an automatic
     * check runs at most once per connection.
     */
    private var checkedUpdateConnection: Long? = null

    /**
     * While null, toggleVpn treats every node as unavailable and opens the node list.
     */
    internal var profile: TunnelProfile? = null

    internal val repository = AccountRepository(application)
    /**
     * Read once to seed the state; each setter writes here first and then mirrors the value into
     * mutable.
     */
    internal val settings = repository.settings

    private val sections = ServiceFeatures(repository)

    private val invitations = InviteRepository(repository)

    /**
     * The first state comes from persisted settings, so the selected node, route mode, theme, dark
     * mode and language survive a restart.
     */
    internal val mutable = MutableStateFlow(
        AppState(
            selected = settings.selectedNodeId,
            mode = settings.routeMode,
            theme = settings.theme,
            dark = settings.darkMode,
            language = settings.language,
        ),
    )
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Mirrors the status held by VpnTunnel, so this model reads it but never sets it.
     */
    val tunnel: StateFlow<TunnelStatus> = VpnTunnel.status
    /**
     * currentSession is a lambda, so checkout reads the session at the moment it needs it. Expired
     * sessions route to handleExpiredSession and order changes route to checkoutOrderChanged.
     */
    private val checkout = CheckoutFlow(
        repository = CheckoutRepository(repository),
        scope = viewModelScope,
        currentSession = { state.value.session },
        handleExpired = AppModelCheckoutExpiry(this),
        orderChanged = AppModelCheckoutOrderChanged(this),
    )
    val checkoutView: StateFlow<CheckoutView?> = checkout.view
    val checkoutBrowser: StateFlow<CheckoutBrowserRequest?> = checkout.browser
    /**
     * Holds at most one unclaimed browser request; while it is non-null, openOfficialWebsite
     * refuses to start another handoff.
     */
    private val pendingWebsiteBrowser = MutableStateFlow<WebsiteBrowserRequest?>(null)
    val websiteBrowser: StateFlow<WebsiteBrowserRequest?> = pendingWebsiteBrowser.asStateFlow()
    private val apkUpdateDownloader = ApkUpdateDownloader(application)
    /**
     * The installer request carries a "package:" URI built from this app's own package name.
     * Created with the application context and closed in onCleared.
     */
    private val updateInstall = UpdateInstallFlow(
        scope = viewModelScope,
        download = apkUpdateDownloader::download,
        disconnectForUpdate = ::disconnectForUpdate,
        isVpnDisconnected = ::isUpdateVpnDisconnected,
        reportFailure = ::reportUpdateInstallFailure,
        removePartial = { file -> apkUpdateDownloader.removePartial(file) },
        removeInstaller = { apkUpdateDownloader.removeInstaller() },
        request = { installer: LocalUpdateInstaller ->
            UpdateInstallerRequest(installer, "package:${getApplication<Application>().packageName}")
        },
    )
    val updateInstallProgress: StateFlow<UpdateInstallProgress?> = updateInstall.progress
    val updateInstallerRequest: StateFlow<UpdateInstallerRequest?> = updateInstall.installerRequest

    init {
        // Each tunnel status passes through the status collector in order.
        viewModelScope.launch { tunnel.collect(AppModelStatusCollector(this@AppModel)) }
        viewModelScope.launch {
            // distinctUntilChanged hands the collector only a changed update check target, so
            // tab or notice updates that leave the target alone start nothing.
            combine(state, tunnel, updateCheckTargetSelector)
                .distinctUntilChanged()
                .collect(AppModelUpdateCheckCollector(this@AppModel))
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
            // afterwards leaves the node list open, unless a busy checkout refused to be left.
            navigate(Tab.HOME)
            if (checkout.view.value == null) mutable.update { it.copy(showNodes = true) }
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
     * Passed to CheckoutFlow as orderChanged. A confirmed payment refreshes the profile and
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
                    // handleExpiredSession returns true for this error.
                    if (
                        state.value.session !== session ||
                        handleExpiredSession(error, session)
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
                        crisp = repository.crispUrl,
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
                accountIssue = null,
            )
        }
        loadAuthRequirements()
    }

    /**
     * Returns early when a session exists, the login page is shown, the app is booting, a load is
     * running, or requirements are cached without force; force = true only bypasses the cache
     * check.
     */
    private fun loadAuthRequirements(force: Boolean = false) {
        val current = state.value
        if (
            current.session != null ||
            current.authPage == AuthPage.LOGIN ||
            current.booting ||
            current.authRequirementsLoading ||
            (!force && current.registrationRequirements != null)
        ) {
            return
        }
        authRequirementsJob?.cancel()
        // Clearing accountIssue here keeps an earlier failure from staying on screen during the new
        // load.
        mutable.update { it.copy(authRequirementsLoading = true, accountIssue = null) }
        authRequirementsJob = viewModelScope.launch {
            try {
                val requirements = repository.registrationRequirements()
                mutable.update {
                    it.copy(
                        registrationRequirements = requirements,
                        website = repository.websiteUrl,
                        crisp = repository.crispUrl
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so a cancelled load ends as cancelled and is not shown as a connection
                // error.
                throw cancelled
            } catch (error: Exception) {
                // State may have changed while the request ran, so the error is shown only if the
                // user is still off the login page without a session.
                if (state.value.session == null && state.value.authPage != AuthPage.LOGIN) reportAuthError(error, CONFIG_ERROR)
            } finally {
                // Runs on success, failure and cancellation, so the loading guard above cannot
                // stay set.
                mutable.update { it.copy(authRequirementsLoading = false) }
            }
        }
    }

    suspend fun rememberedLogin(): RememberedLogin? {
        // Waiting here keeps a login that is being deleted from being returned.
        forgetLoginJob?.join()
        return try {
            repository.readRememberedLogin()
        } catch (_: ServiceException) {
            null
        }
    }

    fun forgetRememberedLogin() {
        val previous = forgetLoginJob
        // A running deletion is not started twice; a finished job is replaced.
        if (previous?.isActive == true) return
        forgetLoginJob = viewModelScope.launch {
            try {
                repository.forgetRememberedLogin()
            } catch (_: ServiceException) {
                note(FORGET_PASSWORD_ERROR)
            }
        }
    }

    fun signIn(email: String, password: String, rememberPassword: Boolean = false) {
        authAction(AuthPage.LOGIN, LOGIN_ERROR) {
            // Joining first keeps a pending deletion from removing the login saved below.
            forgetLoginJob?.join()
            val session = withContext(Dispatchers.IO) { repository.signInWithCredentials(email.trim(), password) }
            var credentialError: Copy? = null
            try {
                // Signing in without remember deletes any login stored earlier.
                if (rememberPassword) repository.saveRememberedLogin(session, password) else repository.forgetRememberedLogin()
            } catch (_: ServiceException) {
                // A storage failure does not undo the sign-in; the session is entered first and
                // the message is noted after.
                credentialError = if (rememberPassword) REMEMBER_PASSWORD_ERROR else FORGET_PASSWORD_ERROR
            }
            enterSession(session)
            credentialError?.let { note(it) }
        }
    }

    fun register(email: String, password: String, code: String, inviteCode: String) {
        authAction(AuthPage.REGISTER, REGISTER_ERROR) {
            // Email, code and invite code are trimmed, but the password is passed as typed.
            enterSession(withContext(Dispatchers.IO) { RegisterRequest(email.trim(), password, code.trim(), inviteCode.trim(), repository).execute() })
        }
    }

    /** Confirm a password reset with the emailed code. */
    fun resetPassword(email: String, password: String, code: String) {
        // The work runs only while the reset page is showing, so the guards in authAction decide
        // whether anything happens.
        authAction(AuthPage.RESET, RESET_ERROR) {
            ResetPasswordRequest(email.trim(), password, code.trim(), repository).execute()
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
                    accountIssue = null,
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
        mutable.update { it.copy(authCodeSending = true, authCodeSentDialog = false, accountIssue = null) }
        // Shares the accountJob slot with authAction.
        accountJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { SendEmailCodeRequest(email.trim(), repository).execute() }
                mutable.update {
                    it.copy(
                        authCodeSentAt = SystemClock.elapsedRealtime(),
                        authCodeSentDialog = true,
                        website = repository.websiteUrl,
                        crisp = repository.crispUrl,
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
        mutable.update { it.copy(busy = true, accountIssue = null) }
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
    internal fun reportAuthError(failure: Exception, fallback: Copy) {
        // Only a ServiceException carrying CAPTCHA_REQUIRED raises the captcha flag; any other
        // failure just gets the fallback or mapped copy.
        val captcha = failure is ServiceException && failure.problem == ServiceProblem.CAPTCHA_REQUIRED
        val copy = serviceProblem(failure, fallback)
        mutable.update {
            it.copy(
                authCaptchaRequired = it.authCaptchaRequired || captcha,
                website = repository.websiteUrl,
                crisp = repository.crispUrl,
                accountIssue = copy,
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
                authCaptchaRequired = false,
                authCodeSentAt = null,
                accountIssue = null,
                authCodeSentDialog = false,
                authRequirementsLoading = false,
                website = repository.websiteUrl,
                crisp = repository.crispUrl,
                tab = Tab.HOME,
                update = if (sameAccount) it.update else null,
                updatePrompt = if (sameAccount) it.updatePrompt else null,
                offeredUpdatePrompts = if (sameAccount) it.offeredUpdatePrompts else emptySet(),
                serviceView = ServiceView(),
                invite = InviteView(),
            )
        }
        // Runs after the state update, so the profile load sees the new session.
        refreshProfile()
    }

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
                authPage = AuthPage.LOGIN,
                busy = true,
                refreshing = false,
                quota = null,
                authCodeSentAt = null,
                nodes = emptyList(),
                latency = emptyMap(),
                measuring = false,
                authCodeSentDialog = false,
                nodeIssue = null,
                notice = null,
                selected = null,
                serviceView = ServiceView(),
                invite = InviteView()
            )
        }
        // The session is set to null only after the IO clean-up succeeds. If the clean-up fails,
        // the session stays, an error is shown, and busy is still cleared.
        accountJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { signOutAndClearNode(this) }
                mutable.update { it.copy(session = null) }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling accountJob ends the coroutine instead of being shown
                // as a config error.
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(nodeIssue = serviceProblem(error, CONFIG_ERROR)) }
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
            supervisorScope { refreshProfileFor(this, session) }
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
            schedulePlanExpiryAfter(delayMillis, session, quota)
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
        if (operating() || state.value.refreshing) return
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
                supervisorScope { measureAllNodes(measuredIds, this@AppModel, currentProfile) }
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

    fun select(nodeId: String) {
        val profile = profile
        // Ignored until a profile is loaded and a session exists, and while another change is in
        // progress.
        if (profile == null || state.value.session == null || operating()) return
        if (profile.nodes.none { it.id == nodeId }) return
        // Selecting the node that is already active just closes the list. A running tunnel may
        // still be on a node that a refresh no longer lists; the selected one then switches it.
        if (state.value.selected == nodeId && (!connected() || tunnel.value.nodeId == nodeId)) {
            closeNodes()
            return
        }
        // The choice is saved before the tunnel is switched, so it is kept even when no tunnel is
        // running.
        settings.selectedNodeId = nodeId
        mutable.update { it.copy(selected = nodeId) }
        if (connected()) {
            switchTunnel(profile, nodeId, state.value.mode)
        }
        closeNodes()
    }

    /**
     * Choosing the mode already set does nothing; otherwise the new mode is saved and a running
     * tunnel is switched to the selected node with that mode.
     */
    fun setMode(mode: RouteMode) {
        if (operating() || state.value.mode == mode) return
        settings.routeMode = mode
        mutable.update { it.copy(mode = mode) }
        val profile = profile
        val selected = state.value.selected
        if (connected() && profile != null && selected != null) {
            switchTunnel(profile, selected, mode)
        }
    }

    fun checkUpdate() {
        // A null target means the current state does not allow a check, and the call does nothing.
        val target = state.value.updateCheckTarget(tunnel.value) ?: return
        startUpdateCheck(target, false)
    }

    internal fun startUpdateCheck(target: UpdateCheckTarget, automatic: Boolean) {
        // Refuses to start while another check is running or an update is being installed.
        if (runningUpdateCheck != null || updateInstallProgress.value != null) return
        // Automatic checks run once per connection.
        if (automatic && checkedUpdateConnection == target.connectedAt) return
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Checked again at start, since the state may have changed between scheduling and
                // running.
                if (state.value.updateCheckTarget(tunnel.value) != target) return@launch
                val update = repository.fetchAndroidUpdate(target.session)
                // Drop the result if the session or connection changed meanwhile.
                if (state.value.updateCheckTarget(tunnel.value) != target) return@launch
                checkedUpdateConnection = target.connectedAt
                // Only a published update that isNewer ranks above BuildConfig.VERSION_NAME is
                // kept; otherwise newer is null.
                val newer = update?.takeIf { isNewer(it.version, BuildConfig.VERSION_NAME) }
                mutable.update { it.withUpdateResult(newer, automatic) }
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
                if (state.value.updateCheckTarget(tunnel.value) == target) {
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

    internal fun cancelUpdateCheck() {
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

    override fun onCleared() {
        updateInstall.close()
        super.onCleared()
    }

    fun setTheme(value: ThemeChoice) {
        settings.theme = value
        mutable.update { it.copy(theme = value) }
    }

    fun setDark(value: DarkMode) {
        settings.darkMode = value
        mutable.update { it.copy(dark = value) }
    }

    fun setLanguage(value: AppLanguage) {
        settings.language = value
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
            // No stage is left out, so the tunnel can still be toggled until the download starts.
            UpdateInstallStage.DOWNLOADING,
            UpdateInstallStage.VERIFYING,
            UpdateInstallStage.DISCONNECTING,
            UpdateInstallStage.READY,
            UpdateInstallStage.INSTALLING,
            -> true

            null,
            -> false
        }

    /**
     * Maps a failure to a user note; a Preparation cause that is not an ApkUpdateException has no
     * problem and falls through to the download message.
     */
    internal fun reportUpdateInstallFailure(failure: UpdateInstallFailure) {
        note(
            when (failure) {
                UpdateInstallFailure.VpnStillConnected ->
                    Copy(
                        "未能确认线路已断开，请断开后重试。",
                        "The route did not disconnect. Disconnect it and try again.",
                    )

                is UpdateInstallFailure.Preparation -> {
                    when ((failure.cause as? ApkUpdateException)?.problem) {
                        ApkUpdateProblem.WRONG_APP ->
                            Copy(
                                "安装包与当前品牌不匹配。",
                                "The APK is for a different brand.",
                            )

                        ApkUpdateProblem.WRONG_SIGNATURE ->
                            Copy(
                                "安装包签名与当前版本不一致。",
                                "The APK signature does not match this app.",
                            )

                        ApkUpdateProblem.WRONG_VERSION ->
                            Copy(
                                "安装包与发布的版本不匹配。",
                                "The APK does not match the published version.",
                            )

                        ApkUpdateProblem.INVALID_APK ->
                            Copy(
                                "下载地址未返回有效的 APK。",
                                "The download did not return a valid APK.",
                            )

                        ApkUpdateProblem.INCOMPATIBLE ->
                            Copy(
                                "此安装包不适用于当前设备。",
                                "This APK is incompatible with your device.",
                            )

                        ApkUpdateProblem.DOWNLOAD,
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
    internal fun isUpdateVpnDisconnected(): Boolean =
        tunnel.value.phase == TunnelPhase.DISCONNECTED && !ZalmeRexVpnService.ownsRoutingTunnel

    // Waits until both the tunnel and the routing service are down, giving up after the timeout.
    internal suspend fun disconnectForUpdate(): Boolean {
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
            tunnel.first(disconnectedPredicate)
            while (ZalmeRexVpnService.ownsRoutingTunnel) delay(VpnDisconnectPollMs)
            isUpdateVpnDisconnected()
        } ?: false
    }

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
                serviceView = ServiceView(loading = session != null),
            )
        }
        session ?: return
        serviceJob = viewModelScope.launch {
            try {
                val response = sections.load(section, session)
                mutable.update {
                    it.copy(
                        serviceView = ServiceView(
                            entries = response,
                        ),
                    )
                }
            } catch (error: CancellationException) {
                // Rethrowing cancellation stops a load cancelled by a newer one from being shown
                // as a load error by the generic catch below.
                throw error
            } catch (error: Exception) {
                // When handleExpiredSession returns true it has dealt with the expired session, so no
                // error is shown for this section.
                if (handleExpiredSession(error, session)) return@launch
                mutable.update {
                    it.copy(
                        serviceView = ServiceView(
                            issue = serviceProblem(error, LOAD_ERROR),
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

    internal fun refreshInviteData(session: AccountSession) {
        inviteOverviewJob?.cancel()
        inviteDetailsJob?.cancel()
        // The paged list is reset to page 1 with hasMore true, so the loadMoreCommission call at
        // the end starts fresh. detailsLoading is cleared here because loadMoreCommission returns
        // early while it is set, and its job was just cancelled.
        mutable.update {
            it.copy(
                invite = it.invite.copy(
                    loading = true,
                    issue = null,
                    records = emptyList(),
                    hasMore = true,
                    detailsLoading = false,
                    detailsIssue = null,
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
                if (!handleExpiredSession(error, session)) {
                    updateInvite(session) {
                        it.copy(
                            loading = false,
                            issue = serviceProblem(error, LOAD_ERROR),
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
            it.copy(detailsLoading = true, detailsIssue = null)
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
                if (handleExpiredSession(error, session)) return@launch
                updateInvite(session) {
                    it.copy(
                        detailsLoading = false,
                        detailsIssue = serviceProblem(error, LOAD_ERROR),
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
                        completedAction = null,
                        actionIssue = null,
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
                currencyCode = options.currencyCode,
            )
        }
    }

    fun withdrawCommission(
        method: String,
        account: String,
        expectedAvailableCents: BigDecimal,
        expectedCurrencyCode: String? = null,
    ) {
        // The trimmed value is the one checked and the one sent to withdraw, so surrounding
        // whitespace never reaches the service.
        val trimmedAccount = account.trim()
        // A payout account must be non-blank and free of control characters other than line breaks.
        if (trimmedAccount.isEmpty() || trimmedAccount.any { it.isISOControl() && it != '\n' } ||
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
                    invite = it.invite.copy(actionIssue = COMMISSION_CHANGED_ERROR),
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
                it.copy(invite = it.invite.copy(actionIssue = COMMISSION_CHANGED_ERROR))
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
        // Clears the previous error before the work starts, so stale results never show beside
        // the new action.
        updateInvite(session) {
            it.copy(
                mutation = action,
                actionIssue = null,
            )
        }
        inviteMutationJob = viewModelScope.launch {
            mutateInvite(this@AppModel, session, action, work)
        }
    }

    /**
     * A changed commission and a REJECTED problem get fixed messages, and RATE_LIMITED goes through
     * serviceProblem with MUTATION_ERROR as fallback. For any other failure of a transfer or
     * withdrawal the outcome is unknown, so the user is told to verify before retrying.
     */
    internal fun inviteActionError(
        error: Exception,
        action: InviteMutation,
    ): Copy = when (error) {
        is CommissionChangedException -> COMMISSION_CHANGED_ERROR
        else -> when ((error as? ServiceException)?.problem) {
            ServiceProblem.REJECTED -> Copy(
                "服务未接受本次操作。",
                "The service declined this request.",
            )
            ServiceProblem.RATE_LIMITED -> serviceProblem(error, MUTATION_ERROR)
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
    internal fun updateInvite(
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
        mutateService(ServiceSection.TICKETS) { session ->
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
                ).copy(loading = true, issue = null),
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
                // When handleExpiredSession returns true for this error, the coroutine ends without
                // recording a load error.
                if (handleExpiredSession(e, session)) return@launch
                mutable.update {
                    it.copy(
                        serviceView = it.serviceView.copy(
                            loading = false,
                            issue = serviceProblem(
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
        mutateService(ServiceSection.TICKETS, id) { session ->
            sections.replyTicket(session, id, content)
        }
    }

    fun closeTicket(id: Int) {
        // Acts only on the ticket that is currently open and closable; with ticket 7 open,
        // closeTicket(5) returns without doing anything.
        if (mutable.value.serviceView.ticketId != id || !mutable.value.serviceView.canClose) return
        mutateService(ServiceSection.TICKETS, ticketId = id) { current -> sections.closeTicket(current, id) }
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
            mutable.update { it.copy(serviceView = it.serviceView.copy(loading = true, issue = null)) }
            try {
                work(current)
                // The success message is set as soon as the change succeeds and before the reload,
                // so a failing reload shows it together with an error.
                note(
                    Copy(
                        zh = "操作已完成。",
                        en = "Done.",
                    ),
                )
                if (ticketId == null) {
                    val entries = sections.load(section, current)
                    // Builds a new view from only the loaded entries, leaving every other field at
                    // its default.
                    mutable.update { it.copy(serviceView = ServiceView(entries = entries)) }
                } else {
                    val loadedTicket = sections.ticket(ticketId, current)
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
                                issue = serviceProblem(failure, MUTATION_ERROR),
                            ),
                        )
                    }
                }
            }
        }
    }

    // Signs out when the service rejects the session that is still the current one.
    internal fun handleExpiredSession(error: Exception, current: AccountSession): Boolean {
        // Comparing against the current session stops a late failure from an older session from
        // signing out a user who has since signed in again.
        if ((error as? ServiceException)?.problem == ServiceProblem.SIGN_IN_REQUIRED && state.value.session == current) {
            signOut()
            note(
                Copy(
                    zh = "登录已过期，请重新登录。",
                    en = "Your session has expired. Sign in again.",
                ),
            )
            return true
        }
        return false
    }

    internal fun connected(): Boolean = tunnel.value.phase == TunnelPhase.CONNECTED

    /**
     * True only while the tunnel is between states, either connecting or disconnecting.
     */
    private fun operating(): Boolean =
        setOf(TunnelPhase.CONNECTING, TunnelPhase.DISCONNECTING).contains(tunnel.value.phase)

    internal fun note(message: Copy) {
        // Replaces any earlier feedback, so the most recent message wins.
        mutable.update { it.copy(notice = message) }
    }

    internal data class RunningUpdateCheck(
        val target: UpdateCheckTarget,
        val job: Job,
    )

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

private const val VpnDisconnectTimeoutMs = 15_000L
private const val VpnDisconnectPollMs = 50L
/**
 * Sections that need no load; showService skips loadSection for them.
 */
private val InstantServiceSections =
    setOf(ServiceSection.ACCOUNT, ServiceSection.SETTINGS, ServiceSection.SUPPORT)
