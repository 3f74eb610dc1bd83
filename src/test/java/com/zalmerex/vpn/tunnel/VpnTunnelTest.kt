/*
 * Drives VpnTunnel through its failure statuses under Robolectric: a node the profile lacks, VPN
 * consent not given, consent taken back before the interface is established, and a node switch
 * that fails while connected. await lets AppHost deliver its services and polls VpnTunnel.status
 * until both the phase and the presence of ZalmeRexVpnService match. VpnTunnel's status is read
 * through the object itself, not an instance, so the @After hook disconnects and waits for
 * DISCONNECTED with no service left. That keeps one test's tunnel from carrying into the next.
 */
package com.zalmerex.vpn.tunnel

import android.content.Intent
import com.zalmerex.stubs.AppHost
import com.zalmerex.vpn.data.RouteMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnTunnelTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One socks5 proxy named A, so "A" is a valid node and "B" is the node the profile lacks.
     */
    private val profile = TunnelProfile.parse("proxies:\n  - {name: A, type: socks5, server: 127.0.0.1, port: 1}\n")

    /** Lets the host run the service until the status matches and no service is left running. */
    private fun await(phase: TunnelPhase, running: Boolean = false): TunnelStatus {
        // 400 tries 25 ms apart give the service about ten seconds before the test fails with the
        // last status seen.
        repeat(400) {
            AppHost.deliverServices()
            val status = VpnTunnel.status.value
            // Both must hold: with the default running = false, a DISCONNECTED status still keeps
            // polling while the service lingers.
            if (status.phase == phase && (AppHost.service(ZalmeRexVpnService::class.java) != null) == running) return status
            Thread.sleep(25)
        }
        error("the tunnel stayed ${VpnTunnel.status.value}")
    }

    @After
    fun leaveTheTunnelDisconnected() {
        // Runs even when a test fails, so a connected tunnel never leaks into the next test.
        VpnTunnel.disconnect(context)
        await(TunnelPhase.DISCONNECTED)
    }

    @Test
    fun failuresShowInTheStatus() {
        VpnTunnel.connect(context, profile, "B", RouteMode.RULE)
        // Read straight after connect with no await, so connect must report an unknown node before
        // it returns.
        assertEquals(TunnelStatus(TunnelPhase.ERROR, error = TunnelFailure.PROFILE_INVALID), VpnTunnel.status.value)
        VpnTunnel.connect(context, profile, "A", RouteMode.RULE)
        // Node A now resolves, so the failure moves on to the missing VPN consent.
        assertEquals(TunnelStatus(TunnelPhase.ERROR, error = TunnelFailure.PERMISSION_REQUIRED), VpnTunnel.status.value)
        // Consent given, then taken back before the service establishes the interface.
        ShadowVpnService.setPrepareResult(null)
        VpnTunnel.connect(context, profile, "A", RouteMode.RULE)
        // Prepare reports missing consent again before the service runs, so the host's establish
        // returns null and the service reports the system VPN as unavailable.
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(TunnelStatus(TunnelPhase.ERROR, error = TunnelFailure.SYSTEM_VPN_UNAVAILABLE), await(TunnelPhase.ERROR))
        // A switch to a node the profile lacks leaves the running tunnel up.
        ShadowVpnService.setPrepareResult(null)
        VpnTunnel.connect(context, profile, "A", RouteMode.GLOBAL)
        // running = true waits until the service is up as well as the phase.
        await(TunnelPhase.CONNECTED, running = true)
        VpnTunnel.switch(context, profile, "B", RouteMode.RULE)
        val status = VpnTunnel.status.value
        // One list compares all four fields together: the error records the failed switch, while
        // phase, node and mode stay those of the running GLOBAL tunnel on A.
        assertEquals(listOf(TunnelPhase.CONNECTED, "A", RouteMode.GLOBAL, TunnelFailure.PROFILE_INVALID), listOf(status.phase, status.nodeId, status.mode, status.error))
    }
}
