/*
 * Runs one invite action for a session, records success or failure in that session's invite state,
 * and then clears the pending flag and reloads invite data.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.mutateInvite(
    model: AppModel,
    session: AccountSession,
    mutation: InviteMutation,
    work: suspend (AccountSession) -> Unit,
) {
    try {
        work(session)
        model.updateInvite(session) { it.copy(completedAction = mutation) }
        // The note appears only while the same session is active and the invites section is
        // showing.
        if (model.state.value.session == session && model.state.value.service == ServiceSection.INVITES) {
            model.note(
                when (mutation) {
                    InviteMutation.GENERATE -> Copy("已生成邀请码。", "Invite code generated.")
                    InviteMutation.TRANSFER -> Copy("佣金已划转至账户余额。", "Commission transferred to your account balance.")
                    InviteMutation.WITHDRAW -> Copy("提现申请已提交。", "Withdrawal request submitted.")
                },
            )
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the handler below never reports it as an action error.
        throw error
    } catch (error: Exception) {
        // An expired session is handled by the model; only other failures become an action error.
        if (!model.handleExpiredSession(error, session)) {
            model.updateInvite(session) { it.copy(actionIssue = model.inviteActionError(error, mutation)) }
        }
    } finally {
        // Cleanup is skipped when the scope is cancelled or the session has changed.
        if (isActive && model.state.value.session == session) {
            model.updateInvite(session) { it.copy(mutation = null) }
            model.refreshInviteData(session)
        }
    }
}
