/*
 * Builds the sign-in screen from the given app state and model. A top row holds two header
 * buttons, one for the website and one for support, and each is enabled only when its address is
 * known. The remaining height goes to a body area, which receives the page, state, model, the
 * website callback, shared input text and its own layout scope, and is drawn by
 * AuthScreenContent. A dialog is drawn over the screen while the state's code-sent flag is set,
 * and dismissing it tells the model.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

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
