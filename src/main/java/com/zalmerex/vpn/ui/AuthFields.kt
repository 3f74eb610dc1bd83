/*
 * Renders one form that handles sign-in, registration and password reset. Which fields appear
 * depends on the current auth page and the registration requirements in the app state. The email
 * value lives with the caller and changes through onEmailChange, while the password, confirmation,
 * codes and remember-me flag are local remembered state. A one-time effect can fill in a
 * remembered login, and changing the email clears the password and email code. The submit lambda
 * uses the same canSubmit check as the button and calls the model's login, register or
 * resetPassword for the active page.
 */
package com.zalmerex.vpn.ui

import android.util.Patterns
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun AuthFields(
    state: AppState,
    model: AppModel,
    email: String,
    onEmailChange: (String) -> Unit,
    sendingCode: Boolean,
    verifying: Boolean,
    captchaRequired: Boolean,
    openWebsite: () -> Unit,
) {
    val authPage = state.authPage
    val login = authPage == AuthPage.LOGIN
    val register = authPage == AuthPage.REGISTER
    // Reset always needs an email code, while registration needs one only when the requirements
    // say true, so null requirements mean no code is needed.
    val requiresEmailCode = authPage == AuthPage.RESET ||
        (register && state.registrationRequirements?.requiresEmailCode == true)
    val requiresInviteCode = register && state.registrationRequirements?.requiresInviteCode == true
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var rememberPassword by remember { mutableStateOf(false) }
    var loadedRememberedEmail by remember { mutableStateOf<String?>(null) }
    var credentialsEdited by remember { mutableStateOf(false) }
    var rememberedLoginRestoreAttempted by remember { mutableStateOf(false) }
    // Only a change in this value matters: each increment tells PasswordField to reset its
    // visibility, for example after a remembered password is filled in.
    var credentialVisibilityReset by remember { mutableIntStateOf(0) }

    // Restores a remembered login once, unless the user has already edited the credentials.
    LaunchedEffect(login, state.booting, state.busy) {
        // The effect reruns whenever login, booting or busy changes, but it gives up once the user
        // has edited anything or a restore has already been tried.
        if (!login || state.booting || state.busy || credentialsEdited || rememberedLoginRestoreAttempted) return@LaunchedEffect
        val remembered = model.rememberedLogin()
        // The attempt flag is set before the result is checked, so a null remembered login is not
        // fetched again when busy or booting changes later.
        rememberedLoginRestoreAttempted = true
        if (
            remembered != null &&
            !credentialsEdited &&
            password.isEmpty() &&
            (email.isBlank() || email.trim().equals(remembered.email, ignoreCase = true))
        ) {
            loadedRememberedEmail = remembered.email
            onEmailChange(remembered.email)
            password = remembered.password
            rememberPassword = true
            credentialVisibilityReset++
        }
    }

    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // A mismatch is flagged only after something is typed in the confirm field, so an empty field
    // is not shown as an error, yet canSubmit still requires the two passwords to match.
    val passwordMismatch = !login && confirmPassword.isNotEmpty() && confirmPassword != password
    val fieldsEnabled = !sendingCode && !verifying
    // For example, on the register page with an invite code required and that field blank,
    // canSubmit stays false even if every other field is valid.
    val canSubmit = fieldsEnabled && emailValid &&
        password.isNotEmpty() &&
        (login || confirmPassword == password) &&
        (!requiresEmailCode || emailCode.isNotBlank()) &&
        (!requiresInviteCode || inviteCode.isNotBlank())

    val focusManager = LocalFocusManager.current
    val focusNext: () -> Unit = remember(focusManager) { { focusManager.moveFocus(FocusDirection.Down) } }
    // The lambda reads password, the codes and rememberPassword through their delegated state when
    // it runs, so they do not need to be remember keys.
    val submit: () -> Unit = remember(canSubmit, focusManager, authPage, model, email) {
        {
            if (canSubmit) {
                // Focus is cleared before the model call so the keyboard closes.
                focusManager.clearFocus()
                when (authPage) {
                    AuthPage.LOGIN -> model.signIn(
                        email = email,
                        password = password,
                        rememberPassword = rememberPassword,
                    )
                    AuthPage.REGISTER -> model.register(
                        email = email,
                        password = password,
                        code = emailCode,
                        inviteCode = inviteCode,
                    )
                    AuthPage.RESET -> model.resetPassword(
                        email = email,
                        password = password,
                        code = emailCode,
                    )
                }
            }
        }
    }

    GlassTextField(
        value = email,
        onValueChange = { input ->
            if (input != loadedRememberedEmail || input != email) credentialsEdited = true
            loadedRememberedEmail = null
            if (input != email) {
                // A different address drops the password, the remember choice and the email code,
                // so old credentials are never submitted with a new email.
                password = ""
                credentialsEdited = true
                rememberPassword = false
                credentialVisibilityReset++
                emailCode = ""
            }
            onEmailChange(input)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(tr("邮箱", "Email")) },
        singleLine = true,
        enabled = fieldsEnabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { focusNext() }),
    )

    if (requiresEmailCode) {
        AuthCodeField(
            code = emailCode,
            onCodeChange = { emailCode = it },
            state = state,
            codeReady = fieldsEnabled && emailValid,
            enabled = fieldsEnabled,
            focusNext = focusNext,
            usesWeb = captchaRequired,
            openWeb = openWebsite,
            requestCode = { model.sendAuthCode(email) },
        )
    }

    PasswordField(
        value = password,
        onValueChange = {
            password = it
            credentialsEdited = true
        },
        label = if (authPage == AuthPage.RESET) tr("新密码", "New password") else tr("密码", "Password"),
        enabled = fieldsEnabled,
        imeAction = if (login) ImeAction.Done else ImeAction.Next,
        action = if (login) submit else focusNext,
        visibilityKey = credentialVisibilityReset,
    )

    if (login) {
        RememberPasswordChoice(
            checked = rememberPassword,
            enabled = fieldsEnabled,
            onCheckedChange = {
                credentialsEdited = true
                rememberPassword = it
                if (!it) model.forgetRememberedLogin()
            },
        )
    }

    if (!login) {
        PasswordField(
            value = confirmPassword,
            onValueChange = { confirmPassword = it },
            label = tr("确认密码", "Confirm password"),
            enabled = fieldsEnabled,
            imeAction = if (requiresInviteCode) ImeAction.Next else ImeAction.Done,
            action = if (requiresInviteCode) focusNext else submit,
            mismatch = passwordMismatch,
        )
    }

    if (requiresInviteCode) {
        GlassTextField(
            value = inviteCode,
            onValueChange = { inviteCode = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("邀请码（必填）", "Invite code (required)")) },
            singleLine = true,
            enabled = fieldsEnabled,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
        )
    }

    ActionButton(
        text = when {
            // While the model is busy, the submitting label replaces the label for the current
            // page.
            state.busy -> tr("正在提交…", "Submitting…")
            login -> tr("登录", "Sign in")
            authPage == AuthPage.REGISTER -> tr("创建账户", "Create account")
            else -> tr("重设密码", "Reset password")
        },
        enabled = canSubmit,
        onClick = submit,
        modifier = Modifier.fillMaxWidth(),
    )
}
