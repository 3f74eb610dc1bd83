/*
 * Builds two private pieces of an authentication form: a layout that places a code field beside or
 * above its send button, and a password field with a show/hide toggle. Each slot in the layout
 * takes a Modifier, so the layout decides the sizing of both. The password field keeps its
 * visibility in remembered state keyed on visibilityKey. The toggle flips that state through
 * setPasswordVisible, and the caller's imeAction decides which keyboard callback runs action.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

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
