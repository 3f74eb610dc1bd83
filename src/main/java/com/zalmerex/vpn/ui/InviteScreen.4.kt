/*
 * Lays out the invite screen's commission summary as a composable column: two rows of labelled
 * statistics, a divider, a row of action buttons, and an optional notice. Every value comes from a
 * nullable statistics object. A missing count or rate shows an em dash, and money amounts go
 * through commissionMoney with the currency code and locale. Click handlers and enabled flags come
 * from the caller, so this code keeps no state of its own.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.InviteStatistics

import java.text.NumberFormat
import java.util.Locale

// Body of the commission summary panel: the invited count, commission rate,
// pending and available commission rows, the transfer and withdraw buttons, and the notice.
@Composable
internal fun ColumnScope.commissionSummaryContent(
    palette: Palette,
    showOptionsNotice: Boolean,
    isLoading: Boolean,
    options: CommissionOptions?,
    statistics: InviteStatistics?,
    locale: Locale,
    currencyCode: String,
    onTransfer: () -> Unit,
    transferEnabled: Boolean,
    onWithdraw: () -> Unit,
    withdrawEnabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The invited count uses the locale's integer grouping, so 1234 under Locale.US
            // becomes "1,234". A null statistics object or a null count falls back to "—".
            SummaryValue(
                tr("已邀请人数", "People invited"),
                statistics?.invitedCount?.let { NumberFormat.getIntegerInstance(locale).format(it) } ?: "—",
                Modifier.weight(1f),
            )
            // Modifier.weight(1f) on both values in a row splits the width left after the 12.dp
            // gap equally between them.
            SummaryValue(
                tr("佣金比例", "Commission rate"),
                statistics?.commissionRatePercent?.let { formattedPercent(it, locale) } ?: "—",
                Modifier.weight(1f),
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The cents value is passed on as is, possibly null, and commissionMoney handles both
            // its formatting and the null case.
            SummaryValue(
                tr("待确认佣金", "Pending commission"),
                commissionMoney(statistics?.pendingCommissionCents, currencyCode, locale),
                Modifier.weight(1f),
            )
            // Only the available commission passes the extra true argument to SummaryValue.
            SummaryValue(
                tr("可用佣金", "Available commission"),
                commissionMoney(statistics?.availableCommissionCents, currencyCode, locale),
                Modifier.weight(1f),
                true,
            )
        }
        HorizontalDivider(color = palette.stroke)
        // Both buttons are always drawn, and each one's enabled flag is set by the caller on its
        // own.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionButton(tr("佣金划转", "Transfer"), onTransfer, Modifier.weight(1f), transferEnabled)
            ActionButton(tr("佣金提现", "Withdraw"), onWithdraw, Modifier.weight(1f), withdrawEnabled)
        }
        // While isLoading is true no notice shows, even if options is still null.
        if (showOptionsNotice && !isLoading) {
            // The null check must come first so withdrawalsClosedOrUnconfigured is only called on
            // a non-null options. When options loaded and withdrawals are open, notice is null and
            // nothing is drawn.
            val notice = when {
                options == null -> tr("暂时无法读取佣金操作选项，可刷新后重试。", "Commission options could not be loaded. Refresh to try again.")
                options.withdrawalsClosedOrUnconfigured() -> tr("当前暂未开放提现。", "Withdrawals are currently unavailable.")
                else -> null
            }
            notice?.let {
                Text(it, color = palette.secondary, fontSize = 13.sp, lineHeight = 20.sp)
            }
        }
    }
}
