/*
 * Defines two private composable pieces of an authentication screen: a text button that pairs a
 * back mark with the sign-in label, and a full-width hint row inside a rounded glass panel.
 * Neither holds state, so callers supply the enabled flag, click handler and hint text.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalmerex.vpn.R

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
