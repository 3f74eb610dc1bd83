/*
 * Renders two parts of the invite screen: a confirmation line after an invite action finishes, and
 * a highlighted panel for the commission summary. CommissionSummary only reads the palette and
 * passes its flags, settings and callbacks straight to commissionSummaryContent.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.InviteStatistics
import java.util.Locale

@Composable
internal fun InviteConfirmation(mutation: InviteMutation) {
    // The when has no else branch and covers every InviteMutation case, so a new case must get its
    // own Chinese and English message before this compiles.
    val message = when (mutation) {
        InviteMutation.GENERATE -> tr("已生成邀请码。", "Invite code generated.")
        InviteMutation.TRANSFER -> tr("佣金已划转至账户余额。", "Commission transferred to your account balance.")
        InviteMutation.WITHDRAW -> tr("提现申请已提交，可在我的工单查看审核进度。", "Withdrawal requested. Check My tickets for updates.")
    }
    val palette = LocalPalette.current
    // The polite live region makes screen readers announce the message when it appears, without
    // cutting off current speech.
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 2.dp, bottom = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = palette.accent,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}

@Composable
internal fun CommissionSummary(
    statistics: InviteStatistics?,
    currencyCode: String,
    locale: Locale,
    transferEnabled: Boolean,
    withdrawEnabled: Boolean,
    isLoading: Boolean,
    options: CommissionOptions?,
    showOptionsNotice: Boolean,
    onTransfer: () -> Unit,
    onWithdraw: () -> Unit,
) {
    val palette = LocalPalette.current

    // Arguments follow commissionSummaryContent's positional order, not this function's parameter
    // order, so any reordering must keep both sides matched.
    Panel(modifier = Modifier.fillMaxWidth(), glass = true) {
        // Panel content is laid out in the column scope supplied by Panel.
        commissionSummaryContent(palette, showOptionsNotice, isLoading, options, statistics, locale, currencyCode, onTransfer, transferEnabled, onWithdraw, withdrawEnabled)
    }
}
