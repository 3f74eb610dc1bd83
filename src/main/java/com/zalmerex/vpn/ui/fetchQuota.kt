/*
 * Gets the session's subscription status by fetching its account from the repository.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.SubscriptionStatus

internal suspend fun AppModel.fetchQuota(session: AccountSession): SubscriptionStatus =
    repository.fetchAccount(session)
