/*
 * Fetches the session's subscription profile, then parses it on the Default dispatcher instead of
 * the caller's context.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.tunnel.TunnelProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.fetchTunnelProfile(session: AccountSession): TunnelProfile {
    val config = repository.fetchProfile(session)
    return withContext(Dispatchers.Default) {
        parseSubscriptionProfile(config)
    }
}
