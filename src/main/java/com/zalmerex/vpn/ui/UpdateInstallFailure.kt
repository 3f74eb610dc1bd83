/*
 * A closed set of install failures: a preparation exception, or the VPN still being connected.
 */
package com.zalmerex.vpn.ui

sealed interface UpdateInstallFailure {
    data class Preparation(val cause: Exception) : UpdateInstallFailure
    data object VpnStillConnected : UpdateInstallFailure
}
