/*
 * Builds the invite screen as lazy list content, plus the handlers that close or submit a
 * commission action. The list always holds an overview item, an invite-actions item and a
 * commission heading. It adds one row per invite code and one per commission record, and a paging
 * item only when needed. Data comes in through InviteView and InviteOverview, and user choices go
 * out through onMutation or direct AppModel calls. The dismiss, transfer and withdraw helpers
 * forward to AppModel, using the available cents and currency held in the open CommissionAction.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
    options: CommissionOptions?,
    onMutation: (InviteMutation) -> Unit,
    action: MutableState<CommissionAction?>,
    shareLink: String?,
    canGenerate: Boolean,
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
        view.actionIssue?.takeIf { action.value == null }?.let { InlineError(tr(it)) }
        view.completedAction?.let { InviteConfirmation(it) }
        // Passing overview != null lets the summary tell "not loaded yet" apart from real zero
        // statistics. Transfer and withdraw go to the caller as mutations rather than straight to
        // the model.
        CommissionSummary(overview?.statistics, currency, locale, canTransfer, canWithdraw, view.loading, options, overview != null, { onMutation(InviteMutation.TRANSFER) }, { onMutation(InviteMutation.WITHDRAW) })
    }
    item(key = "invite-actions") {
        // Generation shows as in progress only while the current mutation is GENERATE. The code
        // count is null, not zero, until an overview has loaded.
        InviteActions(shareLink, canGenerate, view.mutation == InviteMutation.GENERATE, overview?.codes?.size) { model.createInvitation() }
    }
    val codes = overview?.codes.orEmpty()
    // The "code:" prefix keeps these keys apart from the "commission:" keys and the fixed item
    // keys. Two entries with the same code would still give duplicate keys, which Compose lazy
    // lists reject.
    items(codes, key = { "code:${it.code}" }) { code -> InviteCodeCard(code, locale, codes.size > 1) }
    item(key = "commission-heading") {
        SectionTitle(tr("佣金明细", "Commission details"), Modifier.padding(start = 2.dp, top = 3.dp))
        if (view.detailsLoading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
        // The empty panel needs all three conditions, so "no records" never appears during a load
        // or beside a details error.
        if (view.records.isEmpty() && !view.detailsLoading && view.detailsIssue == null) {
            Panel(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Mark(Glyph.PEOPLE, tint = LocalPalette.current.accent, size = 26)
                    Spacer(Modifier.height(8.dp))
                    Text(tr("暂无佣金明细", "No commission records yet"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
    items(view.records, key = { "commission:${it.id}" }) { record -> CommissionRecordCard(record, currency, locale) }
    // The paging item shows for a details error (retry) or for a further page. For example, no
    // error, 20 records, hasMore true and not loading gives "Load more". It stays hidden while the
    // list is empty, because the first page then comes from elsewhere.
    if (view.detailsIssue != null || (view.records.isNotEmpty() && view.hasMore && !view.detailsLoading)) item(key = "commission-paging") {
        view.detailsIssue?.let { InlineError(tr(it)) }
        // Retry and load-more both call loadMoreCommission. The button is disabled while busy or
        // loading, so taps cannot start overlapping requests.
        ActionButton(if (view.detailsIssue != null) tr("重试加载明细", "Retry commission details") else tr("加载更多", "Load more"), { model.loadMoreCommission() }, Modifier.fillMaxWidth(), !isBusy && !view.detailsLoading)
    }
}

/**
 * While busy the call does nothing, so an action in flight keeps its dialog and feedback.
 * Otherwise it closes the action first and then clears the model's feedback.
 */
internal fun inviteScreenDismiss(isBusy: Boolean, model: AppModel, action: MutableState<CommissionAction?>) {
    if (!isBusy) {
        action.value = null
        model.clearInviteActionFeedback()
    }
}

/**
 * Sends the available cents and currency saved in the action, so the model can check the amount
 * against what the dialog showed.
 */
internal fun inviteScreenTransfer(model: AppModel, action: CommissionAction, cents: Long) = model.transferCommission(cents, action.availableCents, action.currencyCode)

/**
 * Like transfer, it also passes the method and account along with the action's available cents and
 * currency.
 */
internal fun inviteScreenWithdraw(model: AppModel, action: CommissionAction, method: String, account: String) = model.withdrawCommission(method, account, action.availableCents, action.currencyCode)
