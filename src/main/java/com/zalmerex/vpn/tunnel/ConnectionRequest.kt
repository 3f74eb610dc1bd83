/*
 * Bundles a request id, tunnel profile, node id and route mode.
 */
package com.zalmerex.vpn.tunnel

import com.zalmerex.vpn.data.RouteMode

data class ConnectionRequest(
    val id: String,
    val profile: TunnelProfile,
    val nodeId: String,
    val mode: RouteMode,
)
