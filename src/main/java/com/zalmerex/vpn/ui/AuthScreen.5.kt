/*
 * Renders a verification-code input beside a button that either requests a code or opens a
 * website, with a resend cooldown of sixty seconds. The cooldown is measured from the
 * `authCodeSentAt` timestamp in `AppState`, compared against a locally ticking clock that drives
 * the countdown label and the button's enabled state. Both cells are built once and placed in a
 * row or a column depending on the available width.
 */
package com.zalmerex.vpn.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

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
