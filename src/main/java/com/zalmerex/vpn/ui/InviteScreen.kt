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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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
