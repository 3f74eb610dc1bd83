/*
 * Lists the tunnel lifecycle states that TunnelStatus.phase holds.
 */
package com.zalmerex.vpn.tunnel

enum class TunnelPhase { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
