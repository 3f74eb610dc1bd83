/*
 * Snapshot of tunnel state; its defaults describe a disconnected tunnel with no node, mode or
 * traffic.
 */
package com.zalmerex.vpn.tunnel

import com.zalmerex.vpn.data.RouteMode

data class TunnelStatus(
    val phase: TunnelPhase = TunnelPhase.DISCONNECTED,
    val nodeId: String? = null,
    val mode: RouteMode? = null,
    val downBytesPerSecond: Long = 0,
    val upBytesPerSecond: Long = 0,
    val receivedBytes: Long = 0,
    val sentBytes: Long = 0,
    val error: TunnelFailure? = null,
    val connectedSinceElapsedRealtimeMs: Long? = null
)
