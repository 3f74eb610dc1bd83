/*
 * Renders one invite code as a card: the code and its creation date beside a copy button, plus an
 * optional button that copies the share link. Two clipboard actions are built from label and
 * confirmation text pairs, then called with the code or the link.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalmerex.vpn.data.InviteCode
import java.util.Locale

@Composable
internal fun InviteCodeCard(
    code: InviteCode,
    locale: Locale,
    showShareLink: Boolean,
) {
    // Each action is built from a label and a confirmation message, and is later called with the
    // text to copy.
    val invitationCopied = clipboardAction(tr("邀请码", "Invite code"), tr("已复制邀请码", "Invite code copied"))
    val inviteLinkCopied = clipboardAction(tr("邀请链接", "Invite link"), tr("已复制邀请链接", "Invite link copied"))

    Panel(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Weight 1f gives this column all width the button leaves, keeping the button at
                // the row's end.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    SectionTitle(code.code)
                    // When commissionDate returns null, no date hint is shown under the code.
                    commissionDate(code.createdAt, locale)?.let { date ->
                        Hint(date)
                    }
                }
                ActionButton(
                    text = tr("复制邀请码", "Copy code"),
                    onClick = { invitationCopied(code.code) },
                    glyph = Glyph.COPY,
                )
            }
            if (showShareLink) {
                // The link button needs both showShareLink and a non-null shareUrl.
                code.shareUrl?.let { shareUrl ->
                    ActionButton(
                        text = tr("复制邀请链接", "Copy invite link"),
                        onClick = { inviteLinkCopied(shareUrl) },
                        glyph = Glyph.COPY,
                    )
                }
            }
        }
    }
}
