/*
 * Builds the sign-in, registration and reset screen in Compose. A keyed, scrollable column shows a
 * brand header above AuthPanel, the card around AuthFields with the page title, the account issue,
 * the retries and the links between the pages. The email is owned by the caller through a
 * MutableState, so it survives a page switch.
 */
package com.zalmerex.vpn.ui

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.zalmerex.vpn.R

/*
 * Builds the sign-in screen from the given app state and model. A top row holds two header
 * buttons, one for the website and one for support, and each is enabled only when its address is
 * known. The remaining height goes to a body area, which receives the page, state, model, the
 * website callback, shared input text and its own layout scope, and is drawn by
 * AuthScreenContent. A dialog is drawn over the screen while the state's code-sent flag is set,
 * and dismissing it tells the model.
 */

@Composable
fun AuthScreen(
    state: AppState,
    model: AppModel,
    openWebsite: (String) -> Unit,
    openSupport: (String) -> Unit,
) {
    // The input text is kept across recompositions and handed to the body, so what the user types
    // stays while the screen redraws.
    val inputState = remember { mutableStateOf("") }
    val authPage = state.authPage
    val websiteStr = state.website
    val crispStr = state.crisp
    // Support chat address is recomputed only when the crisp setting changes
    val crispUrl = remember(crispStr) {
        crispChatAddress(state.crisp)?.toASCIIString()
    }
    val focus = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The header is capped at 448 dp and centered by the column, so on wide screens the
        // buttons line up with the right edge of the narrowed content.
        Row(
            modifier = Modifier
                .widthIn(max = 448.dp)
                .fillMaxWidth()
                .padding(start = 24.dp, top = 8.dp, end = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // Clearing focus before the website callback runs means no field keeps focus when the
            // app leaves the screen; the button is disabled when the website is null, so the click
            // does nothing then.
            HeaderIconButton(
                label = tr("官方网站", "Official website"),
                glyph = Glyph.GLOBE,
                onClick = {
                    websiteStr?.let { focus.clearFocus(); openWebsite(it) }
                },
                enabled = websiteStr != null,
            )
            HeaderIconButton(
                label = tr("在线客服", "Live support"),
                glyph = Glyph.HEADSET,
                onClick = {
                    crispUrl?.let { focus.clearFocus(); openSupport(it) }
                },
                enabled = crispUrl != null,
            )
        }
        // The weight of 1 gives the body all height left below the header, and with imePadding
        // that area shrinks while the keyboard is shown.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopCenter,
            propagateMinConstraints = false,
        ) {
            // The body gets this BoxWithConstraints scope, so it can lay itself out from the space
            // it receives.
            AuthScreenContent(
                page = authPage,
                state = state,
                model = model,
                openWebsite = openWebsite,
                emailState = inputState,
            )
        }
    }
    // The dialog sits outside the column, so it is drawn over the whole screen only while the flag
    // stays true.
    if (state.authCodeSentDialog) {
        GlassDialog(
            onDismiss = { model.dismissAuthCodeSentDialog() },
            confirmButton = { AuthNoticeConfirmButton(model) },
            text = { Text(tr("验证码已发送", "Verification code sent")) },
            content = { Text(tr("请查收邮件", "Please check your inbox")) },
        )
    }
}

/**
 * Returns the current text from the given state and does not change it.
 */
private fun authScreenText(state: MutableState<String>): String {
    return state.value
}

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

/*
 * Defines two private composable pieces of an authentication screen: a text button that pairs a
 * back mark with the sign-in label, and a full-width hint row inside a rounded glass panel.
 * Neither holds state, so callers supply the enabled flag, click handler and hint text.
 */

@Composable
internal fun ReturnToLoginButton(enabled: Boolean, onClick: () -> Unit) {
    val palette = LocalPalette.current
    // The 48 dp minimum height keeps the tap target at a common touch size. While disabled,
    // content uses the palette's secondary color at 52% alpha, so it stays visible but dimmed.
    // Zero start padding lets the mark sit flush with the button's start edge.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = palette.accent,
            disabledContentColor = palette.secondary.copy(alpha = 0.52f)
        ),
        contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 12.dp, bottom = 6.dp)
    ) {
        Mark(Glyph.BACK, size = 18)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.sign_in))
    }
}

@Composable
internal fun VerificationHint(text: String) {
    val shape = RoundedCornerShape(12.dp)
    // glassPanel comes before padding in the chain, so the panel's shape includes the 10 dp inset
    // around the content.
    Row(
        Modifier
            .fillMaxWidth()
            .glassPanel(shape)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Mark(Glyph.SHIELD, size = 17)
        // Weight 1f gives the hint all width left after the mark and the 8 dp gap, so long text
        // cannot push the mark out of the row.
        Hint(
            text,
            Modifier.weight(1f)
        )
    }
}

/*
 * Renders a verification-code input beside a button that either requests a code or opens a
 * website, with a resend cooldown of sixty seconds. The cooldown is measured from the
 * `authCodeSentAt` timestamp in `AppState`, compared against a locally ticking clock that drives
 * the countdown label and the button's enabled state. Both cells are built once and placed in a
 * row or a column depending on the available width.
 */

@Composable
internal fun AuthCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    state: AppState,
    codeReady: Boolean,
    enabled: Boolean,
    focusNext: () -> Unit,
    usesWeb: Boolean,
    openWeb: (() -> Unit)?,
    requestCode: () -> Unit
) {
    val sentAt = state.authCodeSentAt
    // Keyed on `sentAt`, so a new send timestamp resets the clock to the current time instead of
    // keeping a stale reading.
    val now = remember(sentAt) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Ticks the clock once a second until the resend cooldown has passed.
    LaunchedEffect(sentAt) {
        // With a null `sentAt` the loop never runs; otherwise it stops as soon as 60 000 ms have
        // elapsed, when `remaining` has reached 0.
        while (sentAt != null && now.longValue - sentAt < 60_000L) {
            delay(1_000)
            now.longValue = SystemClock.elapsedRealtime()
        }
    }
    // Seconds left before another code may be requested, 0 when none is pending.
    val remaining = sentAt?.let {
        ((60_999L - (now.longValue - it)) / 1_000L).coerceIn(0L, 60L)
    } ?: 0L
    // Takes a Modifier so the same field can be sized by either layout; input is cut to 32
    // characters, and the keyboard's Next action calls `focusNext`.
    val codeCell: @Composable (Modifier) -> Unit = { m ->
        GlassTextField(
            value = code,
            onValueChange = { onCodeChange(it.take(32)) },
            modifier = m,
            placeholder = { Text(tr("验证码", "Code")) },
            singleLine = true,
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focusNext() })
        )
    }
    val sendCell: @Composable (Modifier) -> Unit = { m ->
        ActionButton(
            text = when {
                // Label precedence is web mode, then an in-flight send, then the countdown; e.g.
                // 59 001 ms elapsed gives (60 999 − 59 001) / 1000 = 1, shown as "1s".
                usesWeb -> tr("前往官网", "Open website")
                state.authCodeSending -> tr("发送中…", "Sending…")
                remaining > 0L -> tr("$remaining 秒", "${remaining}s")
                else -> tr("发送验证码", "Send code")
            },
            onClick = { if (usesWeb) openWeb?.invoke() else requestCode() },
            modifier = m,
            enabled = if (usesWeb) enabled && openWeb != null else codeReady && remaining == 0L && !state.authCodeSending
        )
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Below 360dp the field and the button each take the full width; otherwise the field takes
        // the space left beside a 112dp button.
        if (maxWidth < 360.dp) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                codeCell(Modifier.fillMaxWidth().height(52.dp))
                sendCell(Modifier.fillMaxWidth().height(52.dp))
            }
        } else {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                codeCell(Modifier.weight(1f).height(52.dp))
                sendCell(Modifier.width(112.dp).height(52.dp))
            }
        }
    }
}

/*
 * Builds a show/hide text button for password fields, plus small setters that write values into
 * Compose state holders. The button flips a Boolean state owned by the caller. Its click and
 * semantics lambdas are remembered so that recompositions reuse them.
 */

// Show/hide button placed at the end of the password field.
@Composable
private fun PasswordVisibilityToggle(
    visible: MutableState<Boolean>,
    description: String,
    enabled: Boolean,
) {
    // The label names the action a tap performs, so a visible password shows the hide label.
    val text = if (visible.value) tr("隐藏", "Hide") else tr("显示", "Show")
    // Keyed on the state holder, not its value; the lambda reads the value at click time, so false
    // becomes true and back without being recreated.
    val toggle = remember(visible) { { visible.value = !visible.value } }
    // Remembered per description so the lambda stays stable; accessibility services get the
    // caller's description instead of only the button label.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(description) { { contentDescription = description } }
    ActionButton(
        text = text,
        onClick = toggle,
        modifier = Modifier
            .padding(end = 4.dp)
            .semantics(properties = semantics),
        enabled = enabled,
        contentPadding = PaddingValues(horizontal = 9.dp, vertical = 6.dp),
    )
}

/**
 * Each setter assigns straight to its holder, and any composable reading that state recomposes
 * after the write.
 */
private fun setAuthScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsText49(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsText52(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsText55(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsText58(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsText64(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing intValue lets the primitive state holder keep the Int unboxed; the Long setter below
 * does the same with longValue.
 */
private fun setAuthFieldsIntValue73(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setAuthCodeFieldLongValue104(state: MutableLongState, value: Long) {
    state.longValue = value
}

/*
 * Builds two private pieces of an authentication form: a layout that places a code field beside or
 * above its send button, and a password field with a show/hide toggle. Each slot in the layout
 * takes a Modifier, so the layout decides the sizing of both. The password field keeps its
 * visibility in remembered state keyed on visibilityKey. The toggle flips that state through
 * setPasswordVisible, and the caller's imeAction decides which keyboard callback runs action.
 */

/**
 * The two checks are joined by or, so either one alone causes stacking. For example, a maxWidth of
 * 240dp stacks even at font scale 1.0, and 300dp stacks when the font scale is 1.35.
 */
@Composable
private fun BoxWithConstraintsScope.AuthCodeFieldLayout(
    field: @Composable (Modifier) -> Unit,
    sendButton: @Composable (Modifier) -> Unit,
) {
    // Stack the field and the button on narrow widths or large font scales.
    val stacked = maxWidth < 245.dp || LocalDensity.current.fontScale >= 1.35f
    if (stacked) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            field(Modifier.fillMaxWidth())
            sendButton(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight of 1 gives the field all the row width left after the button takes its
            // natural width.
            field(Modifier.weight(1f))
            sendButton(Modifier)
        }
    }
}

@Composable
internal fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean,
    imeAction: ImeAction,
    action: () -> Unit,
    mismatch: Boolean = false,
    visibilityKey: Int = 0,
) {
    // Visibility resets whenever the key changes.
    val passwordVisible = remember(visibilityKey) { mutableStateOf(false) }
    // The label is read from the current state, so it follows each flip on recomposition.
    val toggleText = if (passwordVisible.value) {
        tr("隐藏密码", "Hide password")
    } else {
        tr("显示密码", "Show password")
    }
    GlassTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            TextButton(
                onClick = { setPasswordVisible(passwordVisible, !passwordVisible.value) },
                enabled = enabled,
            ) {
                // The toggle shares the field's enabled flag, so visibility cannot be changed
                // while the field is disabled.
                Text(toggleText)
            }
        },
        singleLine = true,
        enabled = enabled,
        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = if (imeAction == ImeAction.Done) {
            KeyboardActions(onDone = { action() })
        } else {
            // Any imeAction other than Done is wired only to onNext.
            KeyboardActions(onNext = { action() })
        },
        errorIcon = if (mismatch) {
            { Icon(Icons.Filled.Warning, contentDescription = null) }
        } else {
            // When there is no mismatch, no error icon is passed and isError is false.
            null
        },
        isError = mismatch,
    )
}

/**
 * Writing the state triggers recomposition, which switches the visualTransformation between None
 * and the password mask.
 */
private fun setPasswordVisible(passwordVisible: MutableState<Boolean>, visible: Boolean) {
    passwordVisible.value = visible
}
