/*
 * The small building blocks the screens share: panels, buttons, dialogs, text fields, titles,
 * hints and tags, all plain shapes coloured from LocalPalette.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/** Width and height of a header button: its mark with the word under it. */
val headerIconSize = 64.dp

/** Panel background and outline; raised panels take the accent tint and outline. */
@Composable
fun Modifier.glassPanel(shape: Shape = RoundedCornerShape(20.dp), raised: Boolean = false): Modifier {
    // Clipping comes first, so the background, the border and any modifier chained after this one,
    // such as the toggle ripple in RememberPasswordChoice, stay inside the shape.
    val p = LocalPalette.current
    // A raised panel lays the tint over the raised colour rather than directly over whatever is
    // behind the panel.
    return clip(shape)
        .background(if (raised) p.tint.compositeOver(p.raised) else p.panel, shape)
        .border(1.dp, if (raised) p.accent else p.stroke, shape)
}

/** Button-like background for selectable rows; a selected row takes the accent outline. */
@Composable
fun Modifier.glassButton(enabled: Boolean, selected: Boolean): Modifier {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(14.dp)
    // Only the unselected outline depends on enabled. A disabled row draws the stroke at half
    // alpha, while a selected row keeps the full accent outline either way.
    return clip(shape)
        .background(if (selected) p.tint else p.raised, shape)
        .border(1.dp, if (selected) p.accent else p.stroke.copy(alpha = if (enabled) 1f else 0.5f), shape)
}

/**
 * The glass flag is passed as glassPanel's raised argument, and the 16dp padding sits inside the
 * outline.
 */
@Composable
fun Panel(modifier: Modifier = Modifier, glass: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.glassPanel(RoundedCornerShape(20.dp), glass).padding(16.dp), content = content)
}

/** Scrollable page column, at most 640dp wide. */
@Composable
fun PageBody(content: @Composable ColumnScope.() -> Unit) {
    // The outer column fills the screen and scrolls. The inner one is centred, capped at 640dp and
    // padded inside that cap, so on a wide screen the content is at most 600dp wide: 640 minus
    // 20dp on each side.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    glyph: Glyph? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
) {
    // A disabled button swaps to the stroke colour behind secondary-coloured text.
    val p = LocalPalette.current
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = p.button, contentColor = p.onButton,
            disabledContainerColor = p.stroke, disabledContentColor = p.secondary,
        ),
        contentPadding = contentPadding,
    ) {
        // With a glyph, a 16-sized mark and a 6dp gap come before the label. Without one, the
        // label stands alone.
        glyph?.let {
            Mark(it, size = 16)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/** A word under a mark; the word also names the button for accessibility. */
@Composable
fun HeaderIconButton(label: String, glyph: Glyph, onClick: () -> Unit, enabled: Boolean = true) {
    val p = LocalPalette.current
    // Both the Surface colour and glassPanel paint the panel colour. The content colour turns
    // secondary when disabled, and the label Text, which sets no colour of its own, takes that
    // colour from the Surface.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = p.panel,
        contentColor = if (enabled) p.accent else p.secondary,
        modifier = Modifier.size(headerIconSize).glassPanel(RoundedCornerShape(16.dp))
            .semantics { contentDescription = label },
    ) {
        Column(
            Modifier.padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Mark(glyph, size = 20)
            // Two 12sp lines fit under the mark in the 56dp left inside the 64dp square after 4dp
            // of padding on each side.
            Text(label, fontSize = 10.sp, lineHeight = 12.sp, maxLines = 2, textAlign = TextAlign.Center)
        }
    }
}

@Composable
fun GlassDialog(
    onDismiss: () -> Unit,
    confirmButton: (@Composable () -> Unit)? = null,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    val p = LocalPalette.current
    // AlertDialog needs a confirm slot, so a null confirmButton becomes an empty one. Text and
    // content share the text slot, stacked 8dp apart, and that slot is left out only when both are
    // null.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { confirmButton?.invoke() },
        dismissButton = dismissButton,
        title = title,
        text = if (text == null && content == null) null else {
            { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { text?.invoke(); content?.invoke() } }
        },
        containerColor = p.panel,
        titleContentColor = p.text,
        textContentColor = p.text,
        properties = properties,
    )
}

@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    errorIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    singleLine: Boolean = false,
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The error icon and the trailing icon share one row in the trailing slot, with the error icon
    // first, and the slot is dropped only when both are null. Single-line defaults to false here,
    // so a field wraps long input unless the caller asks otherwise.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        trailingIcon = if (trailingIcon == null && errorIcon == null) null else {
            { Row(verticalAlignment = Alignment.CenterVertically) { errorIcon?.invoke(); trailingIcon?.invoke() } }
        },
        supportingText = supportingText,
        isError = isError,
        singleLine = singleLine,
        enabled = enabled,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // Titles are 16sp semibold in the text colour, one step above the 13sp hints and errors below.
    Text(text, modifier, color = LocalPalette.current.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
}

@Composable
fun Hint(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = LocalPalette.current.secondary, fontSize = 13.sp, lineHeight = 18.sp)
}

@Composable
fun InlineError(text: String) {
    // Unlike Hint, the error always spans the full width and uses the error colour.
    Text(text, Modifier.fillMaxWidth(), color = LocalPalette.current.error, fontSize = 13.sp, lineHeight = 18.sp)
}

@Composable
fun Overline(text: String) {
    // Kotlin's uppercase() applies locale-independent rules, and text with no letter case, such as
    // Chinese, passes through unchanged.
    Text(text.uppercase(), color = LocalPalette.current.secondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
}

@Composable
fun Tag(text: String) {
    val p = LocalPalette.current
    // The tint background comes before the padding, so it fills the padded area around the text.
    Text(
        text,
        Modifier.background(p.tint, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 3.dp),
        color = p.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun Busy() {
    // No progress value is passed, so the bar runs indeterminately across the full width.
    LinearProgressIndicator(Modifier.fillMaxWidth(), color = LocalPalette.current.accent)
}

/** A mark on a rounded tinted square. */
@Composable
fun TileIcon(glyph: Glyph) {
    val p = LocalPalette.current
    // The tile is a fixed 40dp tinted square. The accent content colour and the centred row place
    // the 22-sized mark in its middle.
    Surface(shape = RoundedCornerShape(12.dp), color = p.tint, contentColor = p.accent, modifier = Modifier.size(40.dp)) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Mark(glyph, size = 22)
        }
    }
}
