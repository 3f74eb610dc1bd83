/*
 * Waits briefly, then queues a NetworkChanged command on the service's commands channel.
 */
package com.zalmerex.vpn.tunnel

import kotlinx.coroutines.delay

internal suspend fun ZalmeRexVpnService.notifyNetworkChanged() {
    // Wait 700 ms before queueing the network-change command.
    delay(700)
    commands.send(ZalmeRexVpnService.Command.NetworkChanged)
}
