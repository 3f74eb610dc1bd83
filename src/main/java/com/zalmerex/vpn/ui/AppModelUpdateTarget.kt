package com.zalmerex.vpn.ui

import com.zalmerex.vpn.tunnel.TunnelStatus

/** Maps the current [AppState] and [TunnelStatus] to the update check target (see [updateCheckTarget]). */
val updateCheckTargetSelector: suspend (AppState, TunnelStatus) -> UpdateCheckTarget? = { state, status ->
    state.updateCheckTarget(status)
}
