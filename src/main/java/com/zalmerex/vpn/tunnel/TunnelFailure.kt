/*
 * Lists the reasons a tunnel can fail, as held in TunnelStatus.error.
 */
package com.zalmerex.vpn.tunnel

enum class TunnelFailure { PERMISSION_REQUIRED, PROFILE_INVALID, SYSTEM_VPN_UNAVAILABLE, ENGINE_UNAVAILABLE, REVOKED }
