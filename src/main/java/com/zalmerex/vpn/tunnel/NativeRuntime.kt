/*
 * Tracks the one running native tunnel and the service that owns it. open stops any earlier tunnel
 * and records owner and profile only when the start succeeds. close and setMode act only for that
 * owner, while delay and traffic check the volatile profile without locking. Configuration bytes
 * are zeroed after every native call.
 */
package com.zalmerex.vpn.tunnel

import com.zalmerex.vpn.data.RouteMode

object NativeRuntime {
    private var owner: ZalmeRexVpnService? = null

    // Read without the lock by [delay] and [traffic].
    @Volatile
    private var profile: TunnelProfile? = null

    @Synchronized
    fun open(service: ZalmeRexVpnService, fd: Int, request: ConnectionRequest, dnsServers: List<String>, useOriginal: Boolean = false): TunnelFailure? {
        if (service.isDestroyed) return TunnelFailure.SYSTEM_VPN_UNAVAILABLE
        // Passing the current owner makes close's identity check pass, so the old tunnel always
        // stops before a new start, even if that start then fails.
        owner?.let { close(it) }
        return try {
            val configuration = request.profile.configuration(request.nodeId, request.mode, dnsServers, useOriginal)
            val directory = service.noBackupFilesDir.resolve("core").apply { mkdirs() }
            val code = try {
                NativeTunnel.start(
                    fd,
                    configuration,
                    service,
                    directory.absolutePath,
                    1400,
                )
            } finally {
                configuration.fill(0)
            }
            // A nonzero code returns before owner and profile are set, so a failed start leaves
            // nothing recorded.
            if (code != 0) {
                return when (code) {
                    1 -> TunnelFailure.PROFILE_INVALID
                    2 -> TunnelFailure.SYSTEM_VPN_UNAVAILABLE
                    else -> TunnelFailure.ENGINE_UNAVAILABLE
                }
            }
            owner = service
            profile = request.profile
            null
        } catch (_: LinkageError) {
            TunnelFailure.ENGINE_UNAVAILABLE
        } catch (_: RuntimeException) {
            TunnelFailure.PROFILE_INVALID
        }
    }

    @Synchronized
    fun close(service: ZalmeRexVpnService) {
        if (owner !== service) return
        owner = null
        profile = null
        NativeTunnel.stop()
    }

    @Synchronized
    fun setMode(service: ZalmeRexVpnService, mode: RouteMode): Boolean =
        owner === service && NativeTunnel.setMode(mode == RouteMode.GLOBAL)

    fun delay(activeProfile: TunnelProfile, node: String, url: String): Int? {
        // The identity check makes results for a replaced or closed profile null, and non-positive
        // delays also become null.
        if (profile !== activeProfile) return null
        return NativeTunnel.delay(node, url).takeIf { it > 0 }
    }

    fun probe(
        profile: TunnelProfile,
        name: String,
        url: String,
        requiresProtection: Boolean,
    ): Int? {
        // Unlike delay, a probe needs no running tunnel and works from the profile given.
        val configuration = profile.probeConfiguration(name) ?: return null
        return try {
            NativeTunnel.probe(configuration, url, requiresProtection).takeIf { it > 0 }
        } catch (_: LinkageError) {
            null
        } finally {
            configuration.fill(0)
        }
    }

    fun traffic(): LongArray? =
        profile?.let { NativeTunnel.readTraffic() }
}
