/*
 * Opens URL connections on a chosen network so that service requests do not run through this app's
 * own VPN. open takes the active network. If that network's capabilities show a VPN owned by this
 * app, open switches to the first network returned by physicalInternetNetworks. A missing service,
 * network or capability set, and any SecurityException, all surface as IOException.
 */
package com.zalmerex.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import com.zalmerex.vpn.network.physicalInternetNetworks
import com.zalmerex.vpn.tunnel.ZalmeRexVpnService
import java.io.IOException
import java.net.URL
import java.net.URLConnection

class ServiceConnections(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    fun open(url: URL): URLConnection {
        val manager = connectivity ?: throw IOException("Connectivity service unavailable")
        try {
            var network = manager.activeNetwork ?: throw IOException("No active network")
            val capabilities = manager.getNetworkCapabilities(network)
                ?: throw IOException("Active network changed")
            // 活动网络是本应用自己的 VPN 时，改用其下的物理网络发起服务请求
            if (capabilities.isOwnVpn()) {
                network = manager.physicalInternetNetworks(network).firstOrNull()
                    ?: throw IOException("No underlying internet network for service connection")
            }
            return network.openConnection(url)
        } catch (error: SecurityException) {
            throw IOException("Cannot open service connection on the selected network", error)
        }
    }

    private fun NetworkCapabilities.isOwnVpn(): Boolean =
        hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                if (Build.VERSION.SDK_INT >= 30 && ownerUid >= 0) {
                    ownerUid == Process.myUid()
                } else {
                    ZalmeRexVpnService.ownsRoutingTunnel
                }
}
