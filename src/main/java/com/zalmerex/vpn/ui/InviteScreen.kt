/*
 * Renders the invite and commission screen from the invite part of AppState. It works out which of
 * transfer, withdrawal and code creation are currently allowed, then lays out a lazy column with
 * the overview, invite actions, codes and commission records of inviteScreenLazyContent. Transfer and
 * withdraw buttons don't call the model directly: submitMutation stores a CommissionAction in
 * local state, that state shows CommissionActionDialog, and the dialog calls the model. The dialog
 * closes when invite.completedAction matches the pending action's type, or when it is dismissed
 * while no mutation is running.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zalmerex.vpn.data.CommissionOptions
import com.zalmerex.vpn.data.CommissionRecord
import com.zalmerex.vpn.data.InviteCode
import com.zalmerex.vpn.data.InviteOverview
import com.zalmerex.vpn.data.InviteStatistics
import com.zalmerex.vpn.data.parseCommissionAmountCents
import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

@Composable
fun InviteScreen(state: AppState, model: AppModel) {
    val invite = state.invite
    val overview = invite.overview
    // A non-null mutation means a request is in flight, and every action below is disabled until
    // it clears.
    val mutating = invite.mutation != null
    val locale = if (LocalChinese.current) {
        Locale.SIMPLIFIED_CHINESE
    } else {
        Locale.US
    }
    // Falls back to "CNY" before the overview loads, so formatting and any opened action always
    // have a currency.
    val currency = overview?.currencyCode ?: "CNY"
    val available = overview?.statistics?.availableCommissionCents
    val options = overview?.options
    // Only a positive balance counts: signum() > 0 keeps transfers off for a zero or negative
    // balance, as well as for a missing one.
    val transfersAvailable = !mutating &&
        !invite.loading &&
        options != null &&
        available != null &&
        available.signum() > 0
    val withdrawalsAvailable = transfersAvailable &&
        !options.withdrawalsClosedOrUnconfigured()
    val codeAvailable = !mutating && !invite.loading && overview != null
    // Share link of the newest code that has one.
    val shareUrl = overview?.codes.orEmpty()
        .filter { it.shareUrl != null }
        .maxByOrNull { it.createdAt ?: Long.MIN_VALUE }
        ?.shareUrl
    // A non-null value is what shows the dialog. remember keeps it across recompositions.
    val pendingActionState = remember { mutableStateOf<CommissionAction?>(null) }
    var pendingAction by pendingActionState

    // The keys rebuild the lambda when the balance or the flags change. pendingAction is a state
    // delegate read at call time, so a click while a dialog is open is ignored. WITHDRAW also
    // needs withdrawalsAvailable.
    val submitMutation: (InviteMutation) -> Unit = remember(
        available,
        transfersAvailable,
        withdrawalsAvailable,
        model,
        currency,
    ) {
        { type ->
            if (
                available != null &&
                pendingAction == null &&
                transfersAvailable &&
                (type != InviteMutation.WITHDRAW || withdrawalsAvailable)
            ) {
                model.clearInviteActionFeedback()
                // Captures the amount and currency at open time, so the dialog keeps this amount
                // even if the balance refreshes later.
                pendingAction = CommissionAction(type, available, currency)
            }
        }
    }

    // Close the dialog once the action it was opened for has completed.
    LaunchedEffect(invite.completedAction) {
        // Checking the type keeps a different completed action, such as GENERATE, from closing
        // the dialog. The effect only reruns when completedAction changes.
        if (invite.completedAction != null && invite.completedAction == pendingAction?.type) {
            pendingAction = null
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
    ) {
        inviteScreenLazyContent(overview, invite, currency, locale, transfersAvailable, withdrawalsAvailable, options, submitMutation, pendingActionState, shareUrl, codeAvailable, model, mutating)
    }

    // During a mutation onDismiss does nothing, so the dialog stays open until its request
    // finishes.
    pendingAction?.let { action ->
        CommissionActionDialog(
            action = action,
            options = options,
            locked = mutating,
            copy = invite.actionIssue,
            locale = locale,
            onDismiss = {
                if (!mutating) {
                    model.clearInviteActionFeedback()
                    pendingAction = null
                }
            },
            onTransfer = remember(model, action) {
                { cents -> inviteScreenTransfer(model, action, cents) }
            },
            onWithdraw = remember(model, action) {
                { method, account ->
                    inviteScreenWithdraw(model, action, method, account)
                }
            },
        )
    }
}

/*
 * Builds the invite screen as lazy list content, plus the handlers that close or submit a
 * commission action. The list always holds an overview item, an invite-actions item and a
 * commission heading. It adds one row per invite code and one per commission record, and a paging
 * item only when needed. Data comes in through InviteView and InviteOverview, and user choices go
 * out through onMutation or direct AppModel calls. The dismiss, transfer and withdraw helpers
 * forward to AppModel, using the available cents and currency held in the open CommissionAction.
 */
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

/*
 * Renders two parts of the invite screen: a confirmation line after an invite action finishes, and
 * a highlighted panel for the commission summary. CommissionSummary only reads the palette and
 * passes its flags, settings and callbacks straight to commissionSummaryContent.
 */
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

/*
 * Lays out the invite screen's commission summary as a composable column: two rows of labelled
 * statistics, a divider, a row of action buttons, and an optional notice. Every value comes from a
 * nullable statistics object. A missing count or rate shows an em dash, and money amounts go
 * through commissionMoney with the currency code and locale. Click handlers and enabled flags come
 * from the caller, so this code keeps no state of its own.
 */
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

/*
 * Renders parts of an invite screen in Compose: a label-and-value pair, and a panel with buttons
 * to copy an invite link and generate a code. Colors come from LocalPalette, and strings come from
 * tr with Chinese and English text. InviteActions keeps no state; the caller's URL, count, loading
 * flag and callback drive it.
 */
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

/*
 * Renders one invite code as a card: the code and its creation date beside a copy button, plus an
 * optional button that copies the share link. Two clipboard actions are built from label and
 * confirmation text pairs, then called with the code or the link.
 */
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

/*
 * Renders a dialog for one commission action, which either transfers commission balance or files a
 * withdrawal request, and a card that summarises one commission record. The dialog keeps its raw
 * inputs in remembered state and works out amount, method and note validity again on every
 * recomposition. The confirm button is enabled only when `canSubmit` holds, and its click checks
 * the inputs again before calling `onTransfer` with cents or `onWithdraw` with a method and
 * trimmed note. While `locked` is true, every input, the cancel button, back press and outside
 * taps are all disabled. Money is formatted through `commissionMoney` with the given locale.
 */
/**
 * The `action` type picks between the transfer and withdrawal layouts. `options` supplies the
 * allowed methods and the currency that must match the action's currency.
 */
@Composable
internal fun CommissionActionDialog(
    action: CommissionAction,
    options: CommissionOptions?,
    locked: Boolean,
    copy: Copy?,
    locale: Locale,
    onDismiss: () -> Unit,
    onTransfer: (Long) -> Unit,
    onWithdraw: (String, String) -> Unit,
) {
    // No withdrawal methods are offered while withdrawals are closed.
    val methods = options?.withdrawalMethods.orEmpty()
        .takeUnless { options?.withdrawalsClosed == true }
        .orEmpty()
    // Keying the state on `action` clears the amount, note, method and menu state whenever a
    // different action is passed in.
    var amount by remember(action) { mutableStateOf("") }
    var note by remember(action) { mutableStateOf("") }
    // Defaults to the first offered method, or an empty string when none are offered. This value
    // is remembered, so it can fall out of `methods` if `options` changes later, which is why
    // `methodSupported` checks it again.
    var method by remember(action) { mutableStateOf(methods.firstOrNull().orEmpty()) }
    var methodMenuExpanded by remember(action) { mutableStateOf(false) }
    val transfer = action.type == InviteMutation.TRANSFER
    // In a locale whose decimal separator is a comma, "12,50" is rewritten to "12.50" before
    // parsing.
    val decimalSeparator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
    // Stays null unless parsing succeeds and the value is positive and no greater than
    // `availableCents`. For example, a parsed 1500 against an available 1000 becomes null.
    val amountCents = parseCommissionAmountCents(amount.replace(decimalSeparator, '.'))
        .takeIf { it != null && it > 0 && BigDecimal.valueOf(it) <= action.availableCents }
    val methodSupported = method in methods
    val trimmedNote = note.trim()
    // The note must be non-empty after trimming and contain no ISO control characters other than
    // the line breaks between its lines.
    val noteValid = trimmedNote.isNotEmpty() && trimmedNote.none { it.isISOControl() && it != '\n' }
    // A null `options` makes the currency comparison fail, so nothing can be submitted until
    // options load with a currency equal to the action's.
    val canSubmit = !locked &&
        copy == null &&
        options?.currencyCode == action.currencyCode &&
        if (transfer) {
            amountCents != null
        } else {
            methodSupported && noteValid
        }
    val currencyCode = action.currencyCode

    GlassDialog(
        onDismiss = onDismiss,
        confirmButton = {
            Button(
                enabled = canSubmit,
                onClick = {
                    if (transfer) {
                        // If `amountCents` is null at click time, nothing is sent.
                        amountCents?.let(onTransfer)
                    } else if (method in methods && noteValid) {
                        // The trimmed note is sent, not the raw field text.
                        onWithdraw(method, trimmedNote)
                    }
                },
            ) {
                Text(
                    when {
                        // `locked` is checked first, so the processing label replaces both action
                        // labels.
                        locked -> tr("处理中", "Processing")
                        transfer -> tr("确认划转", "Confirm transfer")
                        else -> tr("提交申请", "Submit request")
                    }
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !locked,
                onClick = onDismiss,
            ) {
                Text(tr("取消", "Cancel"))
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !locked,
            dismissOnClickOutside = !locked,
        ),
        title = {
            Text(
                if (transfer) tr("佣金划转", "Transfer commission") else tr("佣金提现", "Withdraw commission")
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both modes show the available balance, formatted in the action's currency.
                SummaryValue(
                    tr("可转金额", "Available balance"),
                    commissionMoney(action.availableCents, currencyCode, locale),
                    Modifier.fillMaxWidth(),
                )
                if (transfer) {
                    // Only digits, the locale's separator and '.' survive input. With an English
                    // locale, typing "1,000.50" is stored as "1000.50" because the comma is
                    // dropped.
                    Hint(tr("划转后只能在服务端本地余额支付使用，不会转回支付账户。", "Transferred amount can only be used for service-side balance payments, not withdrawn to a payment account."))
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { value ->
                            val separator = DecimalFormatSymbols.getInstance(locale).decimalSeparator
                            amount = value.filter { it.isDigit() || it == separator || it == '.' }
                        },
                        enabled = !locked,
                        supportingText = {
                            Text(
                                if (amount.isBlank() || amountCents != null) {
                                    // The guidance text shows while the field is blank or valid.
                                    // "Invalid amount" appears only for non-blank input that
                                    // yields no `amountCents`, such as an amount above the
                                    // balance.
                                    tr("请输入大于 0 且不超过可用余额的金额", "Enter an amount greater than 0 and no more than the available balance")
                                } else {
                                    tr("金额无效", "Invalid amount")
                                }
                            )
                        },
                        label = { Text(tr("划转金额", "Transfer amount")) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(commissionMoney(action.availableCents, currencyCode, locale)) },
                        singleLine = true,
                    )
                } else if (methods.isEmpty()) {
                    // Shown when withdrawals are closed or no methods are listed, since `methods`
                    // is empty in both cases.
                    Hint(tr("官方提现入口不可用", "Official withdrawal entry unavailable"))
                } else {
                    Text(
                        tr("提现方式", "Withdrawal method"),
                        color = LocalPalette.current.secondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The `Box` anchors the dropdown menu to the method button.
                    Box {
                        OutlinedButton(
                            onClick = { methodMenuExpanded = true },
                            enabled = !locked,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // Displays the currently chosen method, which may be empty when none
                            // was available at first composition.
                            Text(
                                method,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The menu closes either on an outside dismiss or after a method is
                        // picked.
                        DropdownMenu(
                            expanded = methodMenuExpanded,
                            onDismissRequest = { methodMenuExpanded = false },
                        ) {
                            // Each offered method becomes one single-line item, and tapping it
                            // sets `method`.
                            methods.forEach { item ->
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            item,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    },
                                    onClick = {
                                        method = item
                                        methodMenuExpanded = false
                                    },
                                )
                            }
                        }
                    }
                    // The supporting text reads `noteValid`, the same control-character test. A
                    // blank note still shows the normal hint even though submission stays
                    // disabled.
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        enabled = !locked,
                        supportingText = {
                            Text(
                                if (note.isBlank() || noteValid) {
                                    tr("将完整发送官方提现审核受理所需的收款备注", "The complete payout note required by the official withdrawal review will be sent")
                                } else {
                                    tr("备注无效", "Invalid note")
                                }
                            )
                        },
                        label = { Text(tr("收款备注", "Payment note")) },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(tr("以官方审核要求提交收款信息", "Submit the payout details required by the official review")) },
                        minLines = 3,
                        maxLines = 6,
                    )
                }
                // The screen hides the action's error while this dialog is open, so it shows here.
                copy?.let { InlineError(tr(it)) }
            }
        },
    )
}

/**
 * The record's amounts are formatted in the caller's currency code, not one taken from the record.
 */
@Composable
internal fun CommissionRecordCard(
    record: CommissionRecord,
    currencyCode: String,
    locale: Locale,
) {
    Panel(Modifier.fillMaxWidth()) {
        SectionTitle(tr("订单 ${record.orderNumber}", "Order ${record.orderNumber}"))
        // The date hint is drawn only when `commissionDate` returns a non-null string for
        // `createdAt`.
        commissionDate(record.createdAt, locale)?.let { Hint(it, Modifier.padding(top = 4.dp)) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row evenly between order amount and commission.
            SummaryValue(
                tr("订单金额", "Order amount"),
                commissionMoney(record.orderAmountCents, currencyCode, locale),
                Modifier.weight(1f),
            )
            // `accent` highlights the commission value against the order amount.
            SummaryValue(
                tr("佣金金额", "Commission"),
                commissionMoney(record.commissionAmountCents, currencyCode, locale),
                Modifier.weight(1f),
                accent = true,
            )
        }
    }
}

/*
 * Renders the body of the commission dialog: the available commission first, then either a
 * transfer-amount field or a withdrawal payment-method picker with an account field, chosen by the
 * transfer flag. All editable values live in MutableState holders owned by the caller, and the
 * callbacks here only write to them. The caller also supplies amountCents, its parsed reading of
 * transferText, which this code only checks for null. While submitting is true, every input is
 * disabled, the method menu is hidden, and a progress bar appears above any submit error.
 */
// region Dialog content

@Composable
@Suppress("LongParameterList")
private fun CommissionActionDialogContent(
    action: CommissionAction,
    currencyCode: String,
    locale: Locale,
    transfer: Boolean,
    submitting: Boolean,
    amountCents: Long?,
    transferText: MutableState<String>,
    methods: List<String>,
    account: MutableState<String>,
    submitError: Copy?,
    menuOpen: MutableState<Boolean>,
    methodName: MutableState<String>,
) {
    // Remembered so the scroll position survives recomposition; the column scrolls once the hints,
    // fields and error are taller than the dialog.
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SummaryValue(
            label = tr("可用佣金", "Available commission"),
            value =
                commissionMoney(action.availableCents, currencyCode, locale),
            modifier = Modifier.fillMaxWidth(),
            accent = true,
        )

        // True takes the in-app transfer branch. False takes the withdrawal branch, which submits
        // a ticket for review.
        if (transfer) {
            Hint(
                tr(
                    "佣金将划转到此账户的余额。",
                    "Commission will go to this account’s balance.",
                ),
            )
            // The field writes raw text only. The error state needs non-blank text and a null
            // amountCents, so an empty field is never flagged, while text the caller could not
            // turn into cents shows the hint below.
            GlassTextField(
                value = transferText.value,
                onValueChange = { transferText.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        tr(
                            "划转金额（$currencyCode）",
                            "Transfer amount ($currencyCode)",
                        ),
                    )
                },
                singleLine = true,
                // Shown while the entered amount cannot be parsed.
                supportingText =
                    if (transferText.value.isNotBlank() && amountCents == null) {
                        { Text(tr("请输入有效金额", "Enter a valid amount")) }
                    } else {
                        // Null leaves the supporting slot out, so a valid or empty entry shows no
                        // extra line.
                        null
                    },
                enabled = !submitting,
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.Decimal),
                isError = transferText.value.isNotBlank() && amountCents == null,
            )
        } else {
            Hint(
                tr(
                    "提现申请将以工单形式提交，等待审核。",
                    "Your withdrawal request will be submitted as a support ticket for review.",
                ),
            )
            // The picker and account field appear only when at least one method exists; an empty
            // list shows the unavailable notice and nothing else.
            if (methods.isNotEmpty()) {
                Hint(tr("收款方式", "Payment method"))
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The button shows whatever methodName currently holds and opens the menu by
                    // setting menuOpen.
                    ActionButton(
                        text = methodName.value,
                        onClick = { menuOpen.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !submitting,
                    )
                    // The menu shows only when menuOpen is set and no submission is running.
                    // menuOpen itself is not reset here, so a menu left open reappears when
                    // submitting returns to false.
                    DropdownMenu(
                        expanded = menuOpen.value && !submitting,
                        onDismissRequest = { menuOpen.value = false },
                    ) {
                        // Picking an entry stores its name as the chosen method and closes the
                        // menu in the same click.
                        methods.forEach { method ->
                            DropdownMenuItem(
                                text = { Text(method) },
                                onClick = {
                                    methodName.value = method
                                    menuOpen.value = false
                                },
                            )
                        }
                    }
                }
                // Any ISO control character, such as a pasted tab or newline, marks the field as
                // an error but is still accepted into account.
                GlassTextField(
                    value = account.value,
                    onValueChange = { account.value = it },
                    label = { Text(tr("收款账户", "Account")) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !submitting,
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    isError = account.value.any { it.isISOControl() },
                )
            } else {
                Hint(
                    tr(
                        "当前暂未开放提现。",
                        "Withdrawals are currently unavailable.",
                    ),
                )
            }
        }

        // The bar is indeterminate and shows for exactly as long as the caller keeps submitting
        // true.
        if (submitting) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // submitError is a Copy passed through tr, and null shows nothing.
        submitError?.let { InlineError(tr(it)) }
    }
}

// endregion
