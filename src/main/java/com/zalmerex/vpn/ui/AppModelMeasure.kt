/*
 * Runs one node's part of a latency sweep, with the shared semaphore limiting how many
 * measurements run at once.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.tunnel.TunnelProfile
import com.zalmerex.vpn.tunnel.VpnTunnel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Measures one node's latency while holding a [Semaphore] permit and, if the model's profile is
 *  still the one measured, stores the result in the UI latency map. A failed measurement is dropped. */
internal suspend fun AppModel.measureNodeLatency(
    semaphore: Semaphore,
    profile: TunnelProfile,
    nodeId: String,
) {
    val latency = try {
        semaphore.withPermit {
            VpnTunnel.measureLatency(profile, nodeId)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        return
    }
    // A cancelled sweep stops here, so a late result never reaches the map.
    currentCoroutineContext().ensureActive()
    // Identity check: if the profile was replaced during the measurement, the result belongs to
    // the old profile and is dropped.
    if (this.profile === profile) {
        mutable.update {
            it.copy(latency = it.latency + (nodeId to latency))
        }
    }
}
