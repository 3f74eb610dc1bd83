/*
 * Keeps the sign-in and registration state and runs the account calls behind it. One
 * MutableStateFlow of AppState is the shared state: every coroutine changes it through update and
 * copy, and the UI reads only the read-only state. Registration requirements load once unless
 * forced. Sign-in and remembered-login reads first wait for any pending forget job, so a stored
 * login is not read or rewritten while its deletion is running.
 */
package com.zalmerex.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.RememberedLogin
import com.zalmerex.vpn.data.ServiceException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppModel(application: Application) : AndroidViewModel(application) {
    private val repository = AccountRepository(application)
    /**
     * The URLs come from the repository at construction and are read again after requirements
     * load.
     */
    private val mutable = MutableStateFlow(AppState(websiteUrl = repository.websiteUrl, crispUrl = repository.crispUrl))
    val state: StateFlow<AppState> = mutable.asStateFlow()
    /**
     * Holds the latest deletion of the remembered login, which later reads and sign-in join.
     */
    private var forgetLoginJob: Job? = null

    private var authRequirementsJob: Job? = null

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
        // Clearing authError here keeps an earlier failure from staying on screen during the new
        // load.
        mutable.update { it.copy(authRequirementsLoading = true, authError = null) }
        authRequirementsJob = viewModelScope.launch {
            try {
                val requirements = repository.registrationRequirements()
                mutable.update {
                    it.copy(
                        registrationRequirements = requirements,
                        websiteUrl = repository.websiteUrl,
                        crispUrl = repository.crispUrl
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
            val session = repository.signIn(email.trim(), password)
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
            enterSession(repository.register(email.trim(), password, code.trim(), inviteCode.trim()))
        }
    }

    companion object {
        private val CONFIG_ERROR = Copy("Произошла ошибка соединения. Попробуйте повторить позже.", "Connection failed. Please try again later.")
        private val LOGIN_ERROR = Copy("Не удалось войти. Проверьте почту и пароль.", "Unable to sign in. Check your email and password.")
        private val REMEMBER_PASSWORD_ERROR = Copy("Вы вошли, но не удалось запомнить пароль на этом устройстве.", "You are signed in, but this device could not remember the password.")
        private val FORGET_PASSWORD_ERROR = Copy("Вы вошли, но старый вход на этом устройстве не удалось удалить. Удалите его вручную в настройках.", "You are signed in, but the old device login could not be removed. Delete it manually in Settings.")
        private val REGISTER_ERROR = Copy("Не удалось создать аккаунт. Проверьте введённые данные и код подтверждения.", "Unable to create account. Check the provided details and verification code.")
    }
}
