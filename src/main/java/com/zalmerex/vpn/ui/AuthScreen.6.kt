/*
 * Builds a show/hide text button for password fields, plus small setters that write values into
 * Compose state holders. The button flips a Boolean state owned by the caller. Its click and
 * semantics lambdas are remembered so that recompositions reuse them.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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

private fun setAuthFieldsPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsConfirmPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsEmailCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsInviteCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAuthFieldsRememberedEmail(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Writing intValue lets the primitive state holder keep the Int unboxed; the Long setter below
 * does the same with longValue.
 */
private fun setAuthFieldsVisibilityReset(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setAuthCodeFieldNow(state: MutableLongState, value: Long) {
    state.longValue = value
}
