/*
 * Builds the invite screen as lazy list content, plus the handlers that close or submit a
 * commission action. The list always holds an overview item, an invite-actions item and a
 * commission heading. It adds one row per invite code and one per commission record, and a paging
 * item only when needed. Data comes in through InviteView and InviteOverview, and user choices go
 * out through onMutation or direct AppModel calls. The dismiss, transfer and withdraw helpers
 * forward to AppModel, using the available cents and currency held in the open CommissionAction.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.InviteOverview
import java.util.Locale

// Lazy list content of the invite screen: overview, invite actions, codes, commission records and paging.
internal fun LazyListScope.inviteScreenLazyContent(
    overview: InviteOverview?,
    view: InviteView,
    currency: String,
    locale: Locale,
    canTransfer: Boolean,
    canWithdraw: Boolean,
    options: CommissionOptions,
    onMutation: (InviteMutation) -> Unit,
    action: MutableState<CommissionAction?>,
    shareLink: String,
    canShare: Boolean,
    model: AppModel,
    isBusy: Boolean,
) {
    item(key = "overview") {
        SectionTitle(
            tr("佣金概览", "Commission overview"),
            Modifier.padding(start = 2.dp, bottom = 8.dp),
        )
        // The progress bar sits above the errors and confirmation, so a reload shows it while
        // older feedback is still visible.
        if (view.loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(bottom = 8.dp))
        view.issue?.let { InlineError(tr(it)) }
        // Action errors stay hidden while a commission action is open.
        view.actionIssue?.takeIf { inviteScreenAction(action) == null }?.let { InlineError(tr(it)) }
        view.completedAction?.let { InviteConfirmation(it) }
        // Passing overview != null lets the summary tell "not loaded yet" apart from real zero
        // statistics. Transfer and withdraw go to the caller as mutations rather than straight to
        // the model.
        CommissionSummary(overview?.statistics, currency, locale, canTransfer, canWithdraw, view.loading, options, overview != null, { onMutation(InviteMutation.TRANSFER) }, { onMutation(InviteMutation.WITHDRAW) })
    }
    item(key = "invite-actions") {
        // Generation shows as in progress only while the current mutation is GENERATE. The code
        // count is null, not zero, until an overview has loaded.
        InviteActions(shareLink, canShare, view.mutation == InviteMutation.GENERATE, overview?.codes?.size) { model.generateInviteCode() }
    }
    val codes = overview?.codes.orEmpty()
    // The "code:" prefix keeps these keys apart from the "commission:" keys and the fixed item
    // keys. Two entries with the same code would still give duplicate keys, which Compose lazy
    // lists reject.
    items(codes, key = { "code:${it.code}" }) { code ->
        Panel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(if (code.pending) tr("准备中", "Preparing") else code.code, color = PanelText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Status and the formatted creation time are joined with " · ". When both are
                    // null the joined text is empty, so the fallback label shows.
                    Text(listOfNotNull(code.status, code.createdAtEpochSeconds?.let { formatEpochSeconds(it, locale, "yyyy-MM-dd HH:mm") }).joinToString(" · ").ifBlank { tr("可分享邀请码", "Shareable invite code") }, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // A pending code shows placeholder text, so no copy button is offered for it.
                if (!code.pending) { Spacer(Modifier.width(10.dp)); CopyButton(code.code) }
            }
        }
    }
    item(key = "commission-heading") {
        SectionTitle(tr("佣金明细", "Commission details"), Modifier.padding(start = 2.dp, top = 3.dp))
        if (view.detailsLoading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
        // The empty panel needs all three conditions, so "no records" never appears during a load
        // or beside a details error.
        if (view.records.isEmpty() && !view.detailsLoading && view.detailsIssue == null) {
            Panel(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(InviteIcon, null, tint = SummerBlue, modifier = Modifier.size(26.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(tr("暂无佣金明细", "No commission records yet"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    items(view.records, key = { "commission:${it.id}" }) { record ->
        Panel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(record.title.ifBlank { tr("佣金奖励", "Commission reward") }, color = PanelText, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // A blank status becomes null and is dropped. For example, a record with a
                    // timestamp and status "" shows only the date, and one with neither shows "—".
                    Text(listOfNotNull(record.createdAtEpochSeconds?.let { formatEpochSeconds(it, locale) }, record.status.ifBlank { null }).joinToString(" · ").ifBlank { "—" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(10.dp))
                // Amounts are kept in cents and turned into display text only here, by
                // formatMoney.
                Text(formatMoney(record.amountCents, currency), color = PanelText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, maxLines = 1, textAlign = TextAlign.End)
            }
        }
    }
    // The paging item shows for a details error (retry) or for a further page. For example, no
    // error, 20 records, hasMore true and not loading gives "Load more". It stays hidden while the
    // list is empty, because the first page then comes from elsewhere.
    if (view.detailsIssue != null || (view.records.isNotEmpty() && view.hasMore && !view.detailsLoading)) item(key = "commission-paging") {
        view.detailsIssue?.let { InlineError(tr(it)) }
        // Retry and load-more both call loadMoreCommissions. The button is disabled while busy or
        // loading, so taps cannot start overlapping requests.
        ActionButton(if (view.detailsIssue != null) tr("重试加载明细", "Retry commission details") else tr("加载更多", "Load more"), { model.loadMoreCommissions() }, Modifier.fillMaxWidth(), !isBusy && !view.detailsLoading)
    }
}

/**
 * While busy the call does nothing, so an action in flight keeps its dialog and feedback.
 * Otherwise it closes the action first and then clears the model's feedback.
 */
internal fun inviteScreenDismiss(isBusy: Boolean, model: AppModel, action: MutableState<CommissionAction?>) {
    if (!isBusy) {
        setInviteScreenAction(action, null)
        model.clearInviteActionFeedback()
    }
}

/**
 * Sends the available cents and currency saved in the action, so the model can check the amount
 * against what the dialog showed.
 */
internal fun inviteScreenTransfer(model: AppModel, mutation: CommissionAction, cents: Long) = model::transferCommission.invoke(cents, mutation.availableCents, mutation.currencyCode)

/**
 * Like transfer, it also passes the method and account along with the action's available cents and
 * currency.
 */
internal fun inviteScreenWithdraw(model: AppModel, mutation: CommissionAction, method: String, account: String) = model::withdrawCommission.invoke(method, account, mutation.availableCents, mutation.currencyCode)
