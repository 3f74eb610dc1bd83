/*
 * Waits waitMillis, then calls refreshProfile only if the session still matches and state holds
 * this exact quota object, compared by reference.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.SubscriptionStatus
import kotlinx.coroutines.delay

/**
 * 等待 [waitMillis] 后重新刷新配额与节点。若期间会话已变，或配额已被另一次刷新替换，
 * 则放弃本次刷新。
 */
internal suspend fun AppModel.schedulePlanExpiryAfter(
    waitMillis: Long,
    session: AccountSession,
    quota: SubscriptionStatus,
) {
    delay(waitMillis)
    if (state.value.session == session && state.value.quota === quota) refreshProfile()
}
