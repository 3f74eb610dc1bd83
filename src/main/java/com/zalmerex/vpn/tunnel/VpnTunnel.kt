/*
 * Drives the VPN tunnel lifecycle from app code and publishes its state as a single status flow.
 * connect validates the node and VPN permission, stores a pending request under a random id, and
 * starts ZalmeRexVpnService with only that id. The service is expected to claim the request with
 * takeRequest, and it reports progress through post, which also records the profile used by
 * latency probes. disconnect clears any pending request and sends a stop action. measureLatency
 * probes nodes while the tunnel is stable, with at most four probes at once.
 */
package com.zalmerex.vpn.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.zalmerex.vpn.data.RouteMode
import java.net.URI
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object VpnTunnel {
    const val START = "com.zalmerex.vpn.action.START_TUNNEL"
    const val STOP = "com.zalmerex.vpn.action.STOP_TUNNEL"
    const val REQUEST = "request"
    const val DEFAULT_TEST_URL = "https://www.gstatic.com/generate_204"
    private val mutableStatus = MutableStateFlow(TunnelStatus())
    val status: StateFlow<TunnelStatus> = mutableStatus.asStateFlow()
    /**
     * Holds at most one pending request; a newer connect replaces it, and disconnect clears it.
     */
    private val requested = AtomicReference<ConnectionRequest?>()

    /**
     * Written only by post, and read by the profile-less measureLatency overload.
     */
    @Volatile private var runningProfile: TunnelProfile? = null
    /**
     * Caps concurrent probes at four across all callers.
     */
    private val probes = Semaphore(4)

    fun connect(
            context: Context,
            profile: TunnelProfile,
            nodeId: String,
            mode: RouteMode,
    ) {
        val current = status.value
        // A node id the profile cannot map to a core name is rejected before any permission check,
        // keeping an existing CONNECTED phase so a bad switch does not show the live tunnel as
        // failed.
        if (profile.coreName(nodeId) == null) {
            post(
                current.copy(
                    phase =
                        if (current.phase == TunnelPhase.CONNECTED) current.phase
                        else TunnelPhase.ERROR,
                    error = TunnelFailure.PROFILE_INVALID,
                )
            )
            return
        }
        val prepared =
            try {
                VpnService.prepare(context)
            } catch (_: SecurityException) {
                post(
                    current.copy(
                        phase = TunnelPhase.ERROR,
                        error = TunnelFailure.SYSTEM_VPN_UNAVAILABLE,
                    )
                )
                return
            }
        // A non-null intent from prepare means the user has not yet granted VPN consent.
        if (prepared != null) {
            post(current.copy(phase = TunnelPhase.ERROR, error = TunnelFailure.PERMISSION_REQUIRED))
            return
        }
        // While already connected, the status is left as is so a node switch does not flash
        // CONNECTING.
        if (current.phase != TunnelPhase.CONNECTED) {
            post(TunnelStatus(phase = TunnelPhase.CONNECTING, nodeId = nodeId, mode = mode))
        }
        val request = ConnectionRequest(UUID.randomUUID().toString(), profile, nodeId, mode)
        requested.set(request)
        try {
            context.startForegroundService(
                Intent(context, ZalmeRexVpnService::class.java)
                    .setAction(START)
                    .putExtra(REQUEST, request.id)
            )
        } catch (_: RuntimeException) {
            // Clears the slot only if it still holds this request, so a newer request stored
            // concurrently survives.
            requested.compareAndSet(request, null)
            post(
                current.copy(
                    phase =
                        if (current.phase == TunnelPhase.CONNECTED) current.phase
                        else TunnelPhase.ERROR,
                    error = TunnelFailure.SYSTEM_VPN_UNAVAILABLE,
                )
            )
        }
    }

    fun switch(context: Context, profile: TunnelProfile, nodeId: String, mode: RouteMode) {
        connect(context, profile, nodeId, mode)
    }

    fun disconnect(context: Context) {
        requested.set(null)
        // With nothing running, the status is just reset to its default and no intent is sent.
        if (
            status.value.phase == TunnelPhase.DISCONNECTED || status.value.phase == TunnelPhase.ERROR
        ) {
            post(TunnelStatus())
            return
        }
        post(status.value.copy(phase = TunnelPhase.DISCONNECTING, error = null))
        val intent = Intent(context, ZalmeRexVpnService::class.java).setAction(STOP)
        try {
            context.startService(intent)
        } catch (_: RuntimeException) {
            // If the stop intent cannot be delivered, the service is stopped directly.
            context.stopService(intent)
        }
    }

    suspend fun measureLatency(nodeId: String, testUrl: String = DEFAULT_TEST_URL): Int? {
        val profile = runningProfile ?: return null
        return measureLatency(profile, nodeId, testUrl)
    }

    suspend fun measureLatency(
        profile: TunnelProfile,
        nodeId: String,
        testUrl: String = DEFAULT_TEST_URL,
    ): Int? {
        if (!validTestUrl(testUrl)) return null
        val selector = profile.coreName(nodeId) ?: return null
        val original = profile.originalName(nodeId)
        val names = listOfNotNull(selector, original)
        val urls =
            if (testUrl == DEFAULT_TEST_URL)
                // The default URL gets a second endpoint as a fallback. With a selector and an
                // original name, that gives up to four probes, in this order: selector with each
                // URL, then original with each URL.
                listOf(DEFAULT_TEST_URL, "https://cp.cloudflare.com/generate_204")
            else listOf(testUrl)
        return withContext(Dispatchers.IO) {
            probes.withPermit {
                val running =
                    when (status.value.phase) {
                        TunnelPhase.CONNECTED -> true
                        TunnelPhase.DISCONNECTED,
                        TunnelPhase.ERROR -> false
                        TunnelPhase.CONNECTING,
                        TunnelPhase.DISCONNECTING -> return@withPermit null
                    }
                // Each name is tried against every URL; the first answer wins.
                names.asSequence()
                    .flatMap { name -> urls.asSequence().map { url -> name to url } }
                    .firstNotNullOfOrNull { (name, url) ->
                        currentCoroutineContext().ensureActive()
                        NativeRuntime.probe(profile, name, url, running)
                    }
            }
        }
    }

    private fun validTestUrl(raw: String): Boolean {
        // An unparseable string is rejected. Otherwise only an https URL with a host, no user
        // info, no fragment and at most 1024 characters passes.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        return raw.length <= 1024 &&
            uri.scheme.equals("https", true) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.fragment == null
    }

    internal fun takeRequest(id: String): ConnectionRequest? {
        val request = requested.get() ?: return null
        // The id must match and this call must win the compare-and-set, so each request is handed
        // out at most once and stale ids get null.
        if (request.id != id || !requested.compareAndSet(request, null)) return null
        return request
    }

    internal fun hasPendingRequest(): Boolean = requested.get() != null

    /**
     * Omitting activeProfile keeps the current one. The profile is written before the new status
     * is published.
     */
    internal fun post(value: TunnelStatus, activeProfile: TunnelProfile? = runningProfile) {
        runningProfile = activeProfile
        mutableStatus.value = value
    }
}
