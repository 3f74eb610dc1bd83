/*
 * Drives the signed-in app through its home screen, node list, latency test and tunnel, checking
 * both what the screen shows and what VpnTunnel.status publishes. Each test signs in first and
 * then taps labelled controls. Taps, syncs and connection changes finish asynchronously, so tests
 * wait with until or settle before reading texts. AccountService.nodes is a shared list that tests
 * empty or edit to steer what a sync returns, and they put removed entries back. VpnTunnel is
 * reached statically, so its state outlives each activity and must be reset between tests.
 */
package com.zalmerex.vpn

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.lifecycle.ViewModelProvider
import com.zalmerex.stubs.AccountService
import com.zalmerex.stubs.AppHost
import com.zalmerex.stubs.ShadowVpnServiceBuilder
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.VpnTunnel
import com.zalmerex.vpn.tunnel.ZalmeRexVpnService
import com.zalmerex.vpn.ui.AppModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The home screen, the node list, the latency test and the tunnel, as a signed-in user runs them. */
class TunnelTest : AppTest() {
    /**
     * Runs after every test, passed or failed, so no live tunnel carries into the next one; settle
     * lets the disconnect finish.
     */
    @After
    fun leaveTheTunnelDisconnected() {
        VpnTunnel.disconnect(screen.activity)
        settle()
    }

    @Test
    fun homeOfAUserWithoutAPlan() {
        signIn()
        shows("Connect", "Disconnected", "0 B/s", "Rule", "Global", "Current node", "Choose a node", "You don’t have a plan yet.", "Announcements")
        // The matcher needs the text and the selected state on one node, so Rule must be the mode
        // chosen by default.
        screen.onNode(hasText("Rule") and isSelected()).assertExists()
        // The stand-in answers unpaid, so the app asks for no consent and stays disconnected.
        tap("Connect")
        assertNull(shadowOf(screen.activity).nextStartedActivityForResult)
        shows("Disconnected")
        tap("Choose a node")
        // A user without a plan has no routes, so the node list shows its empty state.
        shows("Nodes", "No routes available")
        tap("Back")
        tap("Buy a plan")
        shows("Basic", "Pro")
        tap("Home")
        tap("Announcements")
        shows("Welcome", "Maintenance")
    }

    @Test
    fun nodeListFromTheProfile() {
        givePlan(signIn())
        // The copy is taken before clear, because clear empties the same list; it is added back
        // once the empty sync has been checked.
        val listed = AccountService.nodes.toList()
        AccountService.nodes.clear()
        tap("Choose a node")
        tap("Sync")
        shows("There are no routes to connect to right now.")
        AccountService.nodes += listed
        tap("Sync")
        // until polls because the refetch lands asynchronously; the empty message must also be
        // gone afterwards.
        assertTrue(until { "Hong Kong 01" in texts() })
        assertFalse("There are no routes to connect to right now." in texts())
        shows("Hong Kong 01", "Tokyo 01", "Los Angeles 01", "Singapore 01")
        // The test requires that a node labelled Internal relay is never listed, even after a full
        // sync.
        assertFalse("Internal relay" in texts())
        // The provider returns the activity's own model, so the flag codes come from the state the
        // screen renders, in listed order.
        val model = ViewModelProvider(screen.activity)[AppModel::class.java]
        assertEquals(listOf("HK", "JP", "US", "SG"), model.state.value.nodes.map { it.flag })
        tap("Tokyo 01")
        shows("Current node", "Tokyo 01")
        // Started again: a new model reads the choice back from the settings.
        screen.runOnUiThread { screen.activity.viewModelStore.clear() }
        screen.activityRule.scenario.recreate()
        settle()
        // A different instance proves the store really was cleared before the node is checked
        // again.
        assertNotSame(model, ViewModelProvider(screen.activity)[AppModel::class.java])
        shows("Current node", "Tokyo 01")
    }

    @Test
    fun latencyTestOfEveryNode() {
        signInWithPlan()
        tap("Speed test")
        assertTrue(until { texts().count { it == "Online" || it == "Timed out" } == 4 })
        // zipWithNext pairs each text with the one after it, so a node name maps to the badge
        // shown next; for example, "Tokyo 01", "Online" gives Tokyo 01 → Online.
        val badges = texts().zipWithNext().toMap()
        // Tokyo's host in the profile resolves nowhere: its replaced server answers. Nothing listens on Singapore's port.
        assertEquals(
            mapOf("Hong Kong 01" to "Online", "Tokyo 01" to "Online", "Los Angeles 01" to "Online", "Singapore 01" to "Timed out"),
            listOf("Hong Kong 01", "Tokyo 01", "Los Angeles 01", "Singapore 01").associateWith { badges[it] },
        )
    }

    @Test
    fun connectSwitchDisconnectAndRevoke() {
        signInWithPlan()
        tap("Back")
        tap("Connect")
        answerVpnConsent(false)
        shows("Disconnected", "VPN permission was not granted. No connection was started.")
        tap("Connect")
        answerVpnConsent(true)
        shows("Disconnect", "Connected", "Hong Kong 01")
        // The timer starts at zero, so within ten seconds it reads from 00:00:00 to 00:00:09.
        assertTrue(texts().any(Regex("00:00:0[0-9]")::matches))
        val connected = VpnTunnel.status.value
        // The node id joins the flag emoji and the node name.
        assertEquals("🇭🇰 Hong Kong 01", connected.nodeId)
        // What passes the VPN interface shows as the upload rate.
        ShadowVpnServiceBuilder.tun!!.outputStream().use { it.write(ByteArray(30_000)) }
        // The regex needs a first digit from 1 to 9, so 0 KB/s does not match; until waits for the
        // rate to update after the write.
        assertTrue(until { texts().any(Regex("[1-9][0-9.]* KB/s")::matches) })

        tap("Global")
        // The mode change must reach the live tunnel's status, not only the selected chip.
        assertTrue(until { VpnTunnel.status.value.mode == RouteMode.GLOBAL })
        screen.onNode(hasText("Global") and isSelected()).assertExists()
        tap("Hong Kong 01")
        tap("Tokyo 01")
        assertTrue(until { VpnTunnel.status.value.nodeId == "🇯🇵 Tokyo 01" })
        shows("Connected", "Tokyo 01")
        // Switching nodes keeps the original start time, so the connection timer does not restart.
        assertEquals(connected.connectedSinceElapsedRealtimeMs, VpnTunnel.status.value.connectedSinceElapsedRealtimeMs)
        // The service drops the node in use: the first one listed is chosen, and a tap on it switches there.
        val tokyo = AccountService.nodes.removeAt(1)
        tap("Tokyo 01")
        tap("Sync")
        assertTrue(until { "Tokyo 01" !in texts() })
        AccountService.nodes.add(1, tokyo)
        tap("Hong Kong 01")
        assertTrue(until { VpnTunnel.status.value.nodeId == "🇭🇰 Hong Kong 01" })

        tap("Disconnect")
        assertTrue(until { VpnTunnel.status.value.phase == TunnelPhase.DISCONNECTED })
        shows("Connect", "Disconnected")
        assertFalse(ZalmeRexVpnService.ownsRoutingTunnel)

        // Consent is held now; then the system hands the VPN to another app.
        tap("Connect")
        // prepare already answers null after the earlier grant, so no consent screen needs
        // answering here.
        assertTrue(until { VpnTunnel.status.value.phase == TunnelPhase.CONNECTED })
        // The running service is fetched from AppHost, and onRevoke is called on the main thread.
        screen.runOnUiThread { AppHost.service(ZalmeRexVpnService::class.java)!!.onRevoke() }
        assertTrue(until { "Connection failed" in texts() })
        shows("The VPN was turned off by the system or another app.")
    }
}
