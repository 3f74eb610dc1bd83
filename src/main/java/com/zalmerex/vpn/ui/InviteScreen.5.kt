/*
 * Renders parts of an invite screen in Compose: a label-and-value pair, and a panel with buttons
 * to copy an invite link and generate a code. Colors come from LocalPalette, and strings come from
 * tr with Chinese and English text. InviteActions keeps no state; the caller's URL, count, loading
 * flag and callback drive it.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Puts a small hint label 3dp above a larger value; accent switches the value to the accent color
 * and bold weight.
 */
@Composable
internal fun SummaryValue(
    label: String,
    value: String,
    modifier: Modifier,
    accent: Boolean = false
) {
    val palette = LocalPalette.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Hint(label)
        Text(
            text = value,
            color = if (accent) palette.accent else palette.text,
            fontSize = 18.sp,
            fontWeight = if (accent) FontWeight.Bold else FontWeight.SemiBold,
            lineHeight = 24.sp
        )
    }
}

@Composable
internal fun InviteActions(
    inviteUrl: String?,
    canGenerate: Boolean,
    isGenerating: Boolean,
    codeCount: Int?,
    onGenerate: () -> Unit
) {
    // clipboardAction takes a label and a confirmation message, and returns the function that
    // copies a string.
    val copyInviteLink = clipboardAction(
        tr("邀请链接", "Invite link"),
        tr("已复制邀请链接", "Invite link copied")
    )
    Panel(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(tr("邀请码", "Invite codes"))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Keyed on inviteUrl so the click lambda is rebuilt when the link changes; it does
                // nothing when the link is null, which matches the disabled button.
                val copyInviteLinkAction = remember(inviteUrl, copyInviteLink) {
                    { if (inviteUrl != null) copyInviteLink(inviteUrl) }
                }
                ActionButton(
                    text = tr("复制邀请链接", "Copy invite link"),
                    onClick = copyInviteLinkAction,
                    modifier = Modifier.weight(1f),
                    enabled = inviteUrl != null,
                    glyph = Glyph.COPY
                )
                // Only canGenerate enables this button; isGenerating changes just the label.
                ActionButton(
                    text = if (isGenerating) {
                        tr("生成中…", "Generating…")
                    } else {
                        tr("生成邀请码", "Generate code")
                    },
                    onClick = onGenerate,
                    modifier = Modifier.weight(1f),
                    enabled = canGenerate,
                    glyph = Glyph.PLUS
                )
            }
            // Zero codes shows the generate prompt, and a null count shows no hint; with
            // codeCount 3 and no URL, the no-link hint appears.
            if (codeCount == 0) {
                Hint(tr("暂无邀请码，生成后即可复制。", "Generate an invite code to copy it."))
            } else if (inviteUrl == null && codeCount != null) {
                Hint(tr("暂无可复制的邀请链接。", "No invite link is available to copy."))
            }
        }
    }
}
