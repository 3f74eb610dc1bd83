/*
 * Builds the credential inputs for the sign-in, registration and password-reset pages with Jetpack
 * Compose. The caller owns the email value, while AuthFields keeps the password, confirmation,
 * code, invite code and remember-password choice in its own remembered state. Submitting calls
 * model.signIn, register or resetPassword, depending on the page. Typing an address other than the
 * remembered one drops the saved password and rebuilds the password field through a key counter.
 * RememberPasswordChoice draws the remember toggle, which appears only on the login page.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AuthFields(
        model: AppModel,
        page: AuthPage,
        username: String,
        onUsernameChange: (String) -> Unit,
        canSubmit: Boolean
) {
    // The field starts empty, and the effect below fills in a remembered login unless the user has
    // edited something by then.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var rememberPassword by remember { mutableStateOf(false) }
    var savedUser by remember { mutableStateOf<String?>(null) }
    // Becomes true on the first user edit of the email, password or remember choice, and nothing
    // here sets it back to false. From then on, a remembered login no longer overwrites what the
    // user typed.
    var credentialsEdited by remember { mutableStateOf(false) }
    // Incrementing this counter changes the key() around the password field, so that field is
    // thrown away and created fresh.
    var passwordKey by remember { mutableIntStateOf(0) }
    val focusManager = LocalFocusManager.current
    // A remembered login read after the first frame still fills the fields if the user has not
    // typed yet.
    LaunchedEffect(model) {
        val remembered = model.rememberedLogin()
        if (!credentialsEdited && remembered != null) {
            password = remembered.password
            rememberPassword = true
            savedUser = remembered.email
            onUsernameChange(remembered.email)
        }
    }

    val moveNext = remember<() -> Unit>(focusManager) { { focusManager.moveFocus(FocusDirection.Down) } }
    // The remember keys cover only canSubmit, focusManager, page, model and username. The
    // password, code, invite code and remember flag are delegated locals, so the lambda reads
    // their current values when it runs.
    val submit = remember<() -> Unit>(canSubmit, focusManager, page, model, username) {
        {
            // When canSubmit is false, or the confirmation off the login page differs from the
            // password, the keyboard Done action does nothing.
            if (canSubmit && (page == AuthPage.LOGIN || confirm == password)) {
                // Clearing focus before the request closes the soft keyboard.
                focusManager.clearFocus()
                when (page) {
                    AuthPage.LOGIN ->
                            model.signIn(username.trim(), password, rememberPassword)
                    AuthPage.REGISTER ->
                            model.register(
                                    username.trim(),
                                    password,
                                    code.trim(),
                                    inviteCode.trim()
                            )
                    AuthPage.RESET ->
                            model.resetPassword(username.trim(), password, code.trim())
                }
            }
        }
    }
    // Besides the email field, the Next action is reused by the confirm field, the code field and
    // the non-login password field to move focus down.
    val nextActions = remember(moveNext) { KeyboardActions(onNext = { moveNext() }) }
    // A different account invalidates the remembered password and resets the password field.
    val onUsernameInput = remember<(String) -> Unit>(username, onUsernameChange) {
        { value ->
            val next = value.take(254)
            // An unchanged value returns early, so the code and password are kept.
            if (next != username) {
                credentialsEdited = true
                val saved = savedUser
                if (saved != null && !next.trim().equals(saved, ignoreCase = true)) {
                    password = ""
                    rememberPassword = false
                    savedUser = null
                    // Bumping the key rebuilds the password field instead of only clearing its
                    // text.
                    passwordKey += 1
                }
                onUsernameChange(next)
                // Any real edit to the email clears the verification code typed so far.
                code = ""
            }
        }
    }
    val onCodeChange = remember<(String) -> Unit> { { code = it } }
    // The code is requested for the trimmed email as it stands when the button is pressed.
    val sendCode = remember<() -> Unit>(model, username) { { model.sendAuthCode(username.trim()) } }
    val onPasswordChange = remember<(String) -> Unit> {
        {
            credentialsEdited = true
            // Passwords are capped at 2048 characters.
            password = it.take(2048)
        }
    }
    val onRememberChange = remember<(Boolean) -> Unit>(model) {
        { checked ->
            credentialsEdited = true
            rememberPassword = checked
            // Unchecking forgets the stored login at once. Checking only records the choice, which
            // reaches the model as the third argument of signIn.
            if (!checked) model.forgetRememberedLogin()
        }
    }
    // Capped at the same 2048 characters as the password.
    val onConfirmChange = remember<(String) -> Unit> { { confirm = it.take(2048) } }
    val submitActions = remember(submit) { KeyboardActions(onDone = { submit() }) }
    val onInviteChange = remember<(String) -> Unit> { { inviteCode = it.take(256) } }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassTextField(
                label = { Text(tr("邮箱", "Email")) },
                value = username,
                onValueChange = onUsernameInput,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next),
                keyboardActions = nextActions
        )
        // The key block makes the password field follow passwordKey, so any state held inside the
        // field is reset along with it.
        key(passwordKey) {
            GlassTextField(
                    label = { Text(tr("密码", "Password")) },
                    value = password,
                    onValueChange = onPasswordChange,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password,
                    imeAction = if (page == AuthPage.LOGIN) ImeAction.Done else ImeAction.Next),
                    keyboardActions = if (page == AuthPage.LOGIN) submitActions else nextActions
            )
        }
        // The remember choice is enabled only when canSubmit is true.
        if (page == AuthPage.LOGIN) {
            RememberPasswordChoice(rememberPassword, canSubmit, onRememberChange)
        }
        if (page != AuthPage.LOGIN) {
            GlassTextField(
                    label = { Text(tr("确认密码", "Confirm password")) },
                    value = confirm,
                    onValueChange = onConfirmChange,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next),
                    keyboardActions = nextActions
            )
            // On the reset page the code is the last field and submits. On the register page the
            // invite code still follows.
            GlassTextField(
                    label = { Text(tr("验证码", "Verification code")) },
                    value = code,
                    onValueChange = onCodeChange,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text,
                    imeAction = if (page == AuthPage.RESET) ImeAction.Done else ImeAction.Next),
                    keyboardActions = if (page == AuthPage.RESET) submitActions else nextActions,
                    trailingIcon = {
                        TextButton(onClick = sendCode) { Text(tr("发送验证码", "Send code")) }
                    }
            )
        }
        // Only registration asks for an invite code, capped at 256 characters.
        if (page == AuthPage.REGISTER) {
            GlassTextField(
                    label = { Text(tr("邀请码", "Invite code")) },
                    value = inviteCode,
                    onValueChange = onInviteChange,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done),
                    keyboardActions = submitActions
            )
        }
    }
}

@Composable
internal fun RememberPasswordChoice(checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val colors = LocalPalette.current
    // The whole row is the toggle target, with checkbox semantics and a minimum height of 48dp.
    Row(
            modifier =
                    Modifier.fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .glassPanel(RoundedCornerShape(13.dp))
                            .toggleable(
                                    value = checked,
                                    enabled = enabled,
                                    role = Role.Checkbox,
                                    onValueChange = onCheckedChange
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The checkbox only shows state, and it is dimmed through the same enabled flag as the
        // row.
        Checkbox(
                checked = checked,
                onCheckedChange = null, // 交由整行 toggleable 处理
                enabled = enabled,
                colors =
                        CheckboxDefaults.colors(
                                checkedColor = colors.button,
                                uncheckedColor = colors.secondary,
                                checkmarkColor = colors.onButton
                        )
        )
        // Weight 1 gives the label and hint all the width left after the checkbox.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    tr("\u8bb0\u4f4f\u5bc6\u7801", "Remember password"),
                    color = colors.text,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    fontWeight = FontWeight.SemiBold
            )
            // A hint under the label, in the same translated form as the label.
            Hint(tr("\u5bc6\u7801\u4ec5\u5728\u6b64\u8bbe\u5907\u52a0\u5bc6\u4fdd\u5b58\u3002", "Your password stays encrypted on this device."))
        }
    }
}
