/*
 * The VPN service that VpnTunnel starts. START claims the pending request named by the "request"
 * extra, establishes the interface and hands it to NativeRuntime; STOP, a revoke or the end of the
 * service closes it again. Commands run one at a time from the commands channel, each status goes
 * out through VpnTunnel.post, and between commands the traffic counters become rates.
 */
package com.zalmerex.vpn.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.zalmerex.vpn.R
import com.zalmerex.vpn.network.physicalInternetNetworks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A pending request is claimed through VpnTunnel.takeRequest, and results go out through
 * VpnTunnel.post, so its status flow stays consistent with the state held there.
 */
class ZalmeRexVpnService : VpnService() {
    internal sealed interface Command {
        data class Start(val id: String) : Command
        data class Stop(val status: TunnelStatus) : Command
        data object NetworkChanged : Command
    }

    /**
     * Unlimited capacity means trySend from callbacks never fails for lack of room; it fails only
     * after onDestroy has closed the channel.
     */
    internal val commands = Channel<Command>(Channel.UNLIMITED)

    @Volatile
    var isDestroyed = false
        private set
    /**
     * The SupervisorJob keeps a failing child, such as a network-change job, from cancelling the
     * command loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    private var tunnel: ParcelFileDescriptor? = null
    private var session: ConnectionRequest? = null
    private var countedAt = 0L
    private var networkChange: Job? = null
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = networkChanged()

        override fun onLost(network: Network) = networkChanged()
    }

    override fun onCreate() {
        super.onCreate()
        // Commands and traffic updates run on this single loop, so tunnel, session and countedAt
        // change one step at a time; handle returns Unit, which is non-null, so traffic runs only
        // when the one-second wait times out.
        scope.launch {
            while (true) {
                // A second without commands updates the traffic figures.
                withTimeoutOrNull(1_000) { commands.receive() }?.let { handle(it) } ?: traffic()
            }
        }
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            VpnTunnel.START -> {
                startForeground(NOTIFICATION_ID, notification())
                // A missing extra becomes an empty id, which start passes to takeRequest like any
                // other id.
                commands.trySend(Command.Start(intent.getStringExtra(VpnTunnel.REQUEST).orEmpty()))
            }
            VpnTunnel.STOP -> commands.trySend(Command.Stop(TunnelStatus()))
        }
        // After the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        commands.trySend(Command.Stop(TunnelStatus(phase = TunnelPhase.ERROR, error = TunnelFailure.REVOKED)))
    }

    override fun onDestroy() {
        // The order matters: the scope is cancelled so the loop stops, then the channel is closed
        // so later trySend calls fail, and only then is the interface released.
        isDestroyed = true
        connectivity.unregisterNetworkCallback(networkCallback)
        scope.cancel()
        commands.close()
        close()
        // An error stays visible, and a pending request belongs to the next start.
        if (VpnTunnel.status.value.phase != TunnelPhase.ERROR && !VpnTunnel.hasPendingRequest()) {
            VpnTunnel.post(TunnelStatus(), null)
        }
        super.onDestroy()
    }

    private fun networkChanged() {
        networkChange?.cancel()
        // A burst of callbacks leaves only the latest launch alive, because each one cancels the
        // job before it.
        networkChange = scope.launch { notifyNetworkChanged() }
    }

    private fun handle(command: Command) {
        when (command) {
            is Command.Start -> start(command.id)
            is Command.Stop -> stop(command.status)
            Command.NetworkChanged -> if (tunnel != null) setUnderlyingNetworks(physicalNetworks())
        }
    }

    private fun start(id: String) {
        // A replaced request has its own START queued; a cleared one leaves nothing to do.
        val request = VpnTunnel.takeRequest(id) ?: return finishIfIdle()
        val previous = session
        // Only a replacement of a running session keeps the old connect time; a fresh start leaves
        // since null and uses countedAt below.
        val since = VpnTunnel.status.value.connectedSinceElapsedRealtimeMs.takeIf { previous != null }
        // A change of route mode alone is applied to the running engine.
        if (previous != null && previous.profile === request.profile && previous.nodeId == request.nodeId &&
            NativeRuntime.setMode(this, request.mode)
        ) {
            session = request
            VpnTunnel.post(VpnTunnel.status.value.copy(phase = TunnelPhase.CONNECTED, mode = request.mode, error = null))
            return
        }
        val networks = physicalNetworks()
        val dns = networks.firstOrNull()?.let { connectivity.getLinkProperties(it) }
            ?.dnsServers.orEmpty().mapNotNull { it.hostAddress }
        // establish returns null when the app is no longer prepared as the VPN, and a thrown
        // RuntimeException is treated the same way; both end in SYSTEM_VPN_UNAVAILABLE.
        val established = try {
            Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1400)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addAddress("fdfe:dcba:9876::1", 126)
                .addRoute("::", 0)
                .addDnsServer("172.19.0.2")
                .setUnderlyingNetworks(networks)
                .establish()
        } catch (_: RuntimeException) {
            null
        } ?: return stop(TunnelStatus(phase = TunnelPhase.ERROR, error = TunnelFailure.SYSTEM_VPN_UNAVAILABLE))
        // A null result means the engine opened; any other value is the failure reported to the
        // user.
        var failure = NativeRuntime.open(this, established.fd, request, dns)
        // A replaced server that does not answer while the original one does gives way to it.
        val primary = request.profile.coreName(request.nodeId)
        val original = request.profile.originalName(request.nodeId)
        if (failure == null && primary != null && original != null && probePreferred(request, primary, original)) {
            // The engine is reopened on the same descriptor, so the interface is not rebuilt.
            failure = NativeRuntime.open(this, established.fd, request, dns, useOriginal = true)
        }
        // The old descriptor is closed only after the new one exists, and the new one is stored
        // even on failure, so stop then closes it through close().
        tunnel?.close()
        tunnel = established
        ownsRoutingTunnel = true
        if (failure != null) return stop(TunnelStatus(phase = TunnelPhase.ERROR, error = failure))
        session = request
        // Resetting countedAt here makes the first rate cover the time since connecting.
        countedAt = SystemClock.elapsedRealtime()
        VpnTunnel.post(
            TunnelStatus(
                phase = TunnelPhase.CONNECTED,
                nodeId = request.nodeId,
                mode = request.mode,
                connectedSinceElapsedRealtimeMs = since ?: countedAt,
            ),
            request.profile,
        )
    }

    private fun stop(status: TunnelStatus) {
        // close() clears session, so finishIfIdle can stop the service unless a request is
        // pending.
        close()
        VpnTunnel.post(status, null)
        finishIfIdle()
    }

    private fun finishIfIdle() {
        // A pending request has its START still queued, so the service and its notification must
        // stay.
        if (session != null || VpnTunnel.hasPendingRequest()) return
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun close() {
        // The engine is closed before its descriptor, and ownsRoutingTunnel drops together with
        // tunnel.
        NativeRuntime.close(this)
        tunnel?.close()
        tunnel = null
        session = null
        ownsRoutingTunnel = false
    }

    private fun traffic() {
        val status = VpnTunnel.status.value
        val counters = readTraffic()
        // Rates are computed only while connected and only with both counters; otherwise countedAt
        // is left alone, so the next interval is longer.
        if (session == null || status.phase != TunnelPhase.CONNECTED || counters == null || counters.size < 2) return
        // The engine counts bytes sent and received since it started.
        val now = SystemClock.elapsedRealtime()
        // For example, 5000 sent bytes against a stored 3000 over 2000 ms gives 2000 * 1000 / 2000
        // = 1000 bytes per second; the floor of 1 ms avoids division by zero, and a counter below
        // the stored value yields 0.
        val elapsed = (now - countedAt).coerceAtLeast(1)
        countedAt = now
        VpnTunnel.post(
            status.copy(
                upBytesPerSecond = (counters[0] - status.sentBytes).coerceAtLeast(0) * 1_000 / elapsed,
                downBytesPerSecond = (counters[1] - status.receivedBytes).coerceAtLeast(0) * 1_000 / elapsed,
                sentBytes = counters[0],
                receivedBytes = counters[1],
            ),
        )
    }

    private fun physicalNetworks(): Array<Network> = connectivity.physicalInternetNetworks().toTypedArray()

    private fun notification(): Notification {
        val name = getString(R.string.app_name)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(name)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * True while this service holds an established VPN interface.
         */
        @Volatile
        var ownsRoutingTunnel = false
            private set
    }
}
