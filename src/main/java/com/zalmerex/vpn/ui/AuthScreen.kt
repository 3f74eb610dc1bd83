/*
 * Builds the sign-in and registration screen in Compose. A keyed, scrollable column shows a brand
 * header above a card whose fields come from AppState flags and the server's registration
 * requirements. Field edits go straight into AppModel's mutable values, apart from the password,
 * which the caller owns through a MutableState. Buttons hand work to model calls such as
 * submitAuth, requestRegistrationEmailCode, requestPasswordlessCode and refreshCaptcha. The
 * captcha image arrives as a data-URL string and is decoded here.
 */
package com.zalmerex.vpn.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmerex.vpn.R

// Scrollable, centered column holding the brand header and the auth card; keyed on the page.
@Composable
private fun BoxWithConstraintsScope.AuthScreenContent(
    page: AuthPage,
    state: AppState,
    model: AppModel,
    onForgotPassword: (String) -> Unit,
    passwordState: MutableState<String>,
) {
    // The password is delegated to the caller's MutableState, so it outlives this composable, and
    // the change lambda passed to AuthCard writes back into that state.
    var password by passwordState
    // Changing the page throws away everything remembered inside, including the scroll state, so
    // switching between login and register starts again at the top.
    key(page) {
        // heightIn(min = maxHeight) uses the BoxWithConstraints viewport height, so a short form
        // is centred vertically by Arrangement.Center, while a taller one still scrolls.
        Column(
            modifier = Modifier
                .widthIn(max = 448.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The brand header comes first, then a fixed gap, then the card; the card only gets
            // the current password value and a setter, never the state object itself.
            AuthBrand()
            Spacer(Modifier.height(22.dp))
            AuthCard(state, model, password, { password = it }, onForgotPassword)
        }
    }
}

/**
 * Confirms an auth notice by passing model::dismissAuthNotice straight to the button, with a
 * localised label.
 */
@Composable
private fun AuthNoticeConfirmButton(model: AppModel) {
    ActionButton(tr("知道了", "Got it"), model::dismissAuthNotice)
}

/**
 * Draws a 55dp logo clipped to 16dp corners, centred in a 74dp glass panel, with the app name in
 * bold below it. The colours come from the composition-local palette.
 */
@Composable
private fun AuthBrand() {
    val palette = LocalPalette.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(74.dp).glassPanel(RoundedCornerShape(24.dp), true),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier.size(55.dp).clip(RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Fit,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.app_name),
            color = palette.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
        )
    }
}

/**
 * Turns AppState into a card whose fields depend on the page and on registrationRequirements.
 * Every input writes through a model value or a callback, and nothing is held locally except the
 * remembered captcha bytes.
 */
@Composable
private fun AuthCard(
    state: AppState,
    model: AppModel,
    password: String,
    onPasswordChange: (String) -> Unit,
    onForgotPassword: (String) -> Unit,
) {
    val p = LocalPalette.current
    val page = state.authPage
    val requirements = state.registrationRequirements
    val isLogin = page == AuthPage.LOGIN
    // On LOGIN, authRequirementsLoading is ignored and only booting shows the loading card. On any
    // other page, either flag does.
    val isRequirementsBusy = state.booting || (!isLogin && state.authRequirementsLoading)
    // The captcha is never shown on LOGIN. Off it, a server flag or requiresCaptcha == true is
    // enough, and null requirements count as false.
    val captchaVisible = !isLogin && (
        state.authCaptchaRequired ||
            requirements?.requiresCaptcha == true
        )
    // captchaOnly narrows captchaVisible to the REGISTER page. It hides the email-required hint
    // and enables the text captcha field and the registration error line.
    val captchaOnly = captchaVisible && page == AuthPage.REGISTER
    val showVerificationFlow = !captchaOnly && (
        page == AuthPage.LOGIN ||
            requirements != null ||
            captchaVisible
        )
    // authCodeBusy combines general busy with code sending. It disables both send-code buttons,
    // the reset link, captcha refresh and submit.
    val authCodeBusy = state.busy || state.authCodeSending
    Panel(Modifier.fillMaxWidth(), true) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (page == AuthPage.LOGIN) tr("登录", "Login") else tr("注册", "Register"), color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The invite field appears only when inviteMode is exactly "mandatory". Null
            // requirements hide it.
            if (requirements?.inviteMode == "mandatory") {
                ZalmerexInput(state.inviteCode, { model.authInviteCode.value = it }, tr("邀请码", "Invite Code"), false)
            }
            ZalmerexInput(state.accountInput, { model.authAccount.value = it }, tr("用户名或邮箱", "Username or email"), false)
            ZalmerexInput(password, onPasswordChange, tr("密码", "Password"), true)
            // While this is busy, the loading card replaces the whole else branch: no email, code
            // or captcha controls. Submit and page switch below still render.
            if (isRequirementsBusy) {
                AuthVerificationStatusCard(
                    text = tr("服务器验证要求正在确认。", "Checking server verification requirements."),
                    loading = true,
                )
            } else {
                if (page == AuthPage.REGISTER) {
                    ZalmerexInput(state.emailInput, { model.authEmail.value = it }, tr("邮箱", "Email"), false)
                }
                if (!isLogin) {
                    // Null requirements or an unlisted mode fall to else. For example, REGISTER
                    // with requirements == null and no captcha shows the red email-required hint.
                    // The four named modes show nothing.
                    when (requirements?.emailVerifyMode) {
                        "disabled", "open" -> Unit
                        "mandatory", "passwordless" -> Unit
                        else -> if (!captchaOnly) Text(
                            tr("注册前必须输入邮箱。", "Email is required before registration."),
                            color = p.red,
                            fontSize = 11.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Sending a registration code needs requirements to say "mandatory", no captcha
                // showing, and a non-blank email. With a captcha shown, the button stays disabled.
                if (page == AuthPage.REGISTER && requirements?.emailVerifyMode == "mandatory") {
                    Spacer(Modifier.height(8.dp))
                    Button(
                        { model.requestRegistrationEmailCode() },
                        enabled = !authCodeBusy && !captchaVisible && state.emailInput.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White),
                    ) { Text(tr("发送邮箱验证码", "Send email code"), fontSize = 12.sp) }
                }
                // The code field appears under the same condition as the registration send button,
                // and both write into model.authCode.
                if (page == AuthPage.REGISTER && requirements?.emailVerifyMode == "mandatory") ZalmerexInput(state.authCodeInput, { model.authCode.value = it }, tr("邮箱验证码", "Email code"), false)
                // There is no page check here, so mode "code" shows the passwordless send button
                // and code field on every page. The request needs a non-blank account input rather
                // than an email.
                if (requirements?.emailVerifyMode == "code") {
                    Spacer(Modifier.height(8.dp))
                    Button(
                        { model.requestPasswordlessCode() },
                        enabled = !authCodeBusy && !captchaVisible && state.accountInput.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().height(40.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White),
                    ) { Text(tr("发送邮箱验证码", "Send email code"), fontSize = 12.sp) }
                    // Explains why the send button above is disabled: it stays off while
                    // captchaVisible holds.
                    if (captchaVisible) {
                        AuthVerificationStatusCard(tr("请先完成人机验证，再发送验证码。", "Complete the captcha challenge before requesting a code."))
                    }
                    ZalmerexInput(state.authCodeInput, { model.authCode.value = it }, tr("邮箱验证码", "Email code"), false)
                }
                // The reset link appears only off LOGIN with mode "code". It passes the current
                // account text to onForgotPassword.
                val passwordResetAvailable = !isLogin && requirements?.emailVerifyMode == "code"
                if (passwordResetAvailable) {
                    TextButton(
                        onClick = { onForgotPassword(state.accountInput) },
                        enabled = !authCodeBusy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .languageTestTag("auth-forgot-password"),
                    ) {
                        Text(tr("忘记密码？", "Forgot password?"), fontSize = 12.sp)
                    }
                }
                if (captchaVisible) {
                    // Refresh stays disabled while captchaProvider is blank, even with a captcha
                    // showing.
                    val captchaRefreshEnabled = !authCodeBusy &&
                        state.captchaProvider.isNotBlank()
                    Panel(Modifier.fillMaxWidth(), true) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            val imageSrc = state.captchaImageUrl
                            if (!imageSrc.isNullOrBlank()) {
                                // Keyed on imageSrc, so decoding runs only when the string
                                // changes. substringAfter returns the whole string when there is
                                // no "base64," marker, and a Base64 failure becomes null, which
                                // skips the image.
                                val captchaBytes = remember(imageSrc) {
                                    runCatching { Base64.decode(imageSrc.substringAfter("base64,"), Base64.DEFAULT) }.getOrNull()
                                }
                                if (captchaBytes != null) {
                                    Image(
                                        bitmap = BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.size).asImageBitmap(),
                                        contentDescription = tr("验证码", "Captcha"),
                                        modifier = Modifier.fillMaxWidth().height(72.dp).clip(RoundedCornerShape(8.dp)),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                            }
                            // The same captchaProviderConfigured test picks both the action and
                            // the label. When it is true the button opens the provider challenge;
                            // otherwise it refreshes the captcha.
                            Button(
                                onClick = { if (captchaProviderConfigured(state.captchaProvider)) model.openCaptchaChallenge() else model.refreshCaptcha() },
                                enabled = captchaRefreshEnabled,
                                modifier = Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .size(120.dp, 34.dp)
                                    .languageTestTag("auth-refresh-captcha"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = p.accent, contentColor = Color.White),
                            ) {
                                Text(
                                    if (captchaProviderConfigured(state.captchaProvider)) {
                                        tr("完成验证", "Verify now")
                                    } else {
                                        tr("重新验证", "Refresh captcha")
                                    },
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    // The typed captcha field shows only on REGISTER, and only when a provider
                    // name is present.
                    if (captchaOnly && state.captchaProvider.isNotBlank()) {
                        ZalmerexInput(state.captchaCode, { model.authCaptchaCode.value = it }, tr("图形验证码", "Captcha code"), false)
                    }
                }
                // The registration error is shown only in captchaOnly mode. takeIf is never null
                // here because of the guard, so AuthCopy.failure always gets the text and language
                // flag.
                if (captchaOnly && state.registrationError.isNotBlank()) {
                    Text(
                        AuthCopy.failure(
                            state.registrationError.takeIf { it.isNotBlank() },
                            AuthFailureFallback.REGISTRATION,
                            chinese = AppLanguage.current == AppLanguage.ZH,
                        ),
                        color = p.red,
                        fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Submit also stays off whenever captchaVisible holds, so a register attempt needing a
            // captcha can't be submitted from here until both captcha flags turn false.
            val submitDisabled = authCodeBusy ||
                state.booting ||
                (!isLogin && state.authRequirementsLoading) ||
                captchaVisible
            AuthPrimaryButton(
                text = if (page == AuthPage.LOGIN) tr("登录", "Login") else tr("创建账户", "Create Account"),
                enabled = !submitDisabled,
                modifier = Modifier.languageTestTag("auth-submit"),
                onClick = model::submitAuth,
            )
            // Any page other than LOGIN switches to LOGIN, and LOGIN switches to REGISTER.
            AuthSecondaryButton(
                text = if (page == AuthPage.LOGIN) tr("需要账户？注册。", "Need an account? Register.") else tr("已有账户？登录。", "Already have an account? Login."),
                onClick = { model.setAuthPage(if (page == AuthPage.LOGIN) AuthPage.REGISTER else AuthPage.LOGIN) },
            )
        }
    }
}
