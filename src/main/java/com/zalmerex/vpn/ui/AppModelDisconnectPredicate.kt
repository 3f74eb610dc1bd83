package com.zalmerex.vpn.ui

import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelStatus

/** True once the tunnel has reached DISCONNECTED; used while disconnecting for an update. */
val disconnectedPredicate: suspend (TunnelStatus) -> Boolean = { status ->
    status.phase == TunnelPhase.DISCONNECTED
}
