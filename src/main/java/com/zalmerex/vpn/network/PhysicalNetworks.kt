/*
 * Lists the networks that have internet and are not VPNs, best first. The given network ranks
 * first, then validated Wi-Fi or Ethernet, then other validated networks, then unvalidated ones.
 */
package com.zalmerex.vpn.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

fun ConnectivityManager.physicalInternetNetworks(network: Network? = getActiveNetwork()): List<Network> =
    (listOfNotNull(network) + allNetworks).distinct()
        .mapNotNull { candidate ->
            val capabilities = getNetworkCapabilities(candidate) ?: return@mapNotNull null
            if (
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) return@mapNotNull null
            // Ranks are 0 for the given network, 1 for validated Wi-Fi or Ethernet, 2 for other
            // validated networks and 3 for unvalidated ones, and sortedBy is stable, so equal
            // ranks keep their candidate order.
            candidate to when {
                candidate == network -> 0
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> 3
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
                else -> 2
            }
        }
        .sortedBy { it.second }
        .map { it.first }
