/*
 * Builds the sign-in, registration and reset screen in Compose. A keyed, scrollable column shows a
 * brand header above AuthPanel, the card around AuthFields with the page title, the account issue,
 * the retries and the links between the pages. The email is owned by the caller through a
 * MutableState, so it survives a page switch.
 */
package com.zalmerex.vpn.ui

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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmerex.vpn.R

// Scrollable, centered column holding the brand header and the auth card; keyed on the page.
@Composable
internal fun BoxWithConstraintsScope.AuthScreenContent(
    page: AuthPage,
    state: AppState,
    model: AppModel,
    openWebsite: (String) -> Unit,
    emailState: MutableState<String>,
) {
    // The shared input (the email) is delegated to the caller's MutableState, so it outlives this
    // composable, and the change lambda passed to AuthPanel writes back into that state.
    var email by emailState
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
            // the current email value and a setter, never the state object itself.
            AuthBrand()
            Spacer(Modifier.height(22.dp))
            AuthPanel(state, model, email, { email = it }, openWebsite)
        }
    }
}

/**
 * The card the sign-in, registration and reset pages share: AuthFields with the page title, the
 * account issue, the retries, and the links between the pages. A captcha the server asks for is
 * done on the account website, so the code button then opens it.
 */
@Composable
private fun AuthPanel(
    state: AppState,
    model: AppModel,
    email: String,
    onEmailChange: (String) -> Unit,
    openWebsite: (String) -> Unit,
) {
    val page = state.authPage
    val captcha = state.authCaptchaRequired || state.registrationRequirements?.requiresCaptcha == true
    Panel(Modifier.fillMaxWidth(), true) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (page != AuthPage.LOGIN) ReturnToLoginButton(!state.busy) { model.showAuthPage(AuthPage.LOGIN) }
            SectionTitle(
                when (page) {
                    AuthPage.LOGIN -> tr("登录", "Sign in")
                    AuthPage.REGISTER -> tr("注册", "Create account")
                    AuthPage.RESET -> tr("重设密码", "Reset password")
                },
            )
            if (state.booting || state.authRequirementsLoading) Busy()
            state.accountIssue?.let { InlineError(tr(it)) }
            if (!state.booting && state.website == null && state.accountIssue != null) {
                ActionButton(tr("重新连接", "Try again"), model::refreshService)
            } else if (page != AuthPage.LOGIN && !state.authRequirementsLoading && state.registrationRequirements == null) {
                ActionButton(tr("重新读取验证要求", "Load requirements again"), model::retryAuthRequirements)
            }
            if (page != AuthPage.LOGIN && captcha) {
                VerificationHint(tr("请先在账户网站完成人机验证。", "Complete the captcha on the account website first."))
            }
            AuthFields(state, model, email, onEmailChange, state.authCodeSending, state.busy, captcha) {
                state.website?.let(openWebsite)
            }
            if (page == AuthPage.LOGIN) {
                TextButton({ model.showAuthPage(AuthPage.REGISTER) }, enabled = !state.busy) {
                    Text(tr("需要账户？注册。", "Need an account? Register."), color = LocalPalette.current.accent)
                }
                TextButton({ model.showAuthPage(AuthPage.RESET) }, enabled = !state.busy) {
                    Text(tr("忘记密码？", "Forgot password?"), color = LocalPalette.current.accent)
                }
            }
        }
    }
}

/**
 * Confirms an auth notice by passing model::dismissAuthCodeSentDialog straight to the button, with
 * a localised label.
 */
@Composable
internal fun AuthNoticeConfirmButton(model: AppModel) {
    ActionButton(tr("知道了", "Got it"), model::dismissAuthCodeSentDialog)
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
