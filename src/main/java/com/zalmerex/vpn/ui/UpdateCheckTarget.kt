/*
 * Groups a session with a connection timestamp, node id and route mode.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.RouteMode

data class UpdateCheckTarget(
    val session: AccountSession,
    val connectedAt: Long,
    val nodeId: String,
    val mode: RouteMode,
)
