/*
 * The home tab: the connect button with the tunnel's phase, how long the connection has run as
 * HH:MM:SS (refreshed by a coroutine that wakes on each whole-second boundary) and the traffic
 * rates, then the route mode, the current node card that opens the node list, any plan attention
 * with its way to the plans, and the way to the announcements.
 */
package com.zalmerex.vpn.ui

import android.annotation.SuppressLint
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalmerex.vpn.R
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.tunnel.TunnelFailure
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelStatus
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(state: AppState, tunnel: TunnelStatus, model: AppModel, onRequestVpn: () -> Unit) {
    val p = LocalPalette.current
    val phase = tunnel.phase
    val on = phase == TunnelPhase.CONNECTED || phase == TunnelPhase.CONNECTING
    // A connected tunnel shows its own node, otherwise the chosen one.
    val nodeId = (if (phase == TunnelPhase.CONNECTED) tunnel.nodeId else null) ?: state.selected
    val node = state.nodes.firstOrNull { it.id == nodeId }
    val connectLabel = tr("连接", "Connect")
    val disconnectLabel = tr("断开", "Disconnect")
    PageBody {
        Panel(Modifier.fillMaxWidth(), glass = true) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Surface(
                    onClick = { model.toggleVpn(onRequestVpn) },
                    enabled = phase != TunnelPhase.DISCONNECTING,
                    shape = CircleShape,
                    color = if (on) p.button else p.raised,
                    contentColor = if (on) p.onButton else p.accent,
                    modifier = Modifier.size(112.dp),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(if (on) disconnectLabel else connectLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Text(
                    when (phase) {
                        TunnelPhase.DISCONNECTED -> tr("未连接", "Disconnected")
                        TunnelPhase.CONNECTING -> tr("正在连接…", "Connecting…")
                        TunnelPhase.CONNECTED -> tr("已连接", "Connected")
                        TunnelPhase.DISCONNECTING -> tr("正在断开…", "Disconnecting…")
                        TunnelPhase.ERROR -> tr("连接失败", "Connection failed")
                    },
                    color = p.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
                tunnel.connectedSinceElapsedRealtimeMs?.takeIf { phase == TunnelPhase.CONNECTED }?.let { ConnectionElapsed(it) }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Mark(Glyph.UP, tint = p.accent, size = 16)
                    Text(dataSize(tunnel.upBytesPerSecond) + "/s", color = p.text, fontSize = 14.sp)
                    Mark(Glyph.DOWN, tint = p.accent, size = 16)
                    Text(dataSize(tunnel.downBytesPerSecond) + "/s", color = p.text, fontSize = 14.sp)
                }
            }
        }
        Panel(Modifier.fillMaxWidth()) {
            Overline(tr("路由模式", "Route mode"))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                RouteMode.entries.forEach { mode ->
                    val active = mode == state.mode
                    ActionButton(
                        text = if (mode == RouteMode.RULE) tr("规则", "Rule") else tr("全局", "Global"),
                        onClick = { model.setMode(mode) },
                        modifier = Modifier.weight(1f).semantics { selected = active },
                        glyph = if (active) Glyph.CHECK else null,
                    )
                }
            }
        }
        Panel(Modifier.fillMaxWidth().clickable(onClick = model::openNodes)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                if (node != null) NodeFlag(node.flag, ImageBitmap.imageResource(R.drawable.node_flags)) else TileIcon(Glyph.NODES)
                Column(Modifier.weight(1f)) {
                    Hint(tr("当前节点", "Current node"))
                    SectionTitle(node?.displayName ?: tr("选择节点", "Choose a node"))
                }
                Mark(Glyph.ARROW, tint = p.secondary, size = 18)
            }
        }
        state.planAttention?.let { attention ->
            Panel(Modifier.fillMaxWidth()) {
                Hint(tr(attention.reason))
                ActionButton(tr(attention.action), model::openPlanAttentionPlans, Modifier.fillMaxWidth(), glyph = Glyph.BAG)
            }
        }
        state.accountIssue?.let { InlineError(tr(it)) }
        ActionButton(tr("公告", "Announcements"), model::showAnnouncements, Modifier.fillMaxWidth(), glyph = Glyph.BELL)
    }
}

/** The words shown for a tunnel that stopped with a failure. */
internal fun tunnelFailure(failure: TunnelFailure): Copy = when (failure) {
    TunnelFailure.PERMISSION_REQUIRED -> Copy("需要授予系统 VPN 权限。", "VPN permission is required.")
    TunnelFailure.PROFILE_INVALID -> Copy("线路配置无效，请同步后重试。", "The route profile is invalid. Sync and try again.")
    TunnelFailure.SYSTEM_VPN_UNAVAILABLE -> Copy("系统 VPN 不可用。", "The system VPN is unavailable.")
    TunnelFailure.ENGINE_UNAVAILABLE -> Copy("连接组件不可用。", "The connection engine is unavailable.")
    TunnelFailure.REVOKED -> Copy("VPN 已被系统或其他应用断开。", "The VPN was turned off by the system or another app.")
}

@SuppressLint("DefaultLocale")
@Composable
private fun ConnectionElapsed(startedAt: Long) {
    var elapsed by remember(startedAt) { mutableLongStateOf(0L) }
    LaunchedEffect(startedAt) {
        // Refresh on each whole-second boundary of the elapsed time.
        while (true) {
            // Clamped so a startedAt later than now shows zero.
            elapsed = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
            // Sleeping only the remainder keeps ticks aligned; e.g. at 2,350 ms it waits 650 ms.
            delay(1_000L - elapsed % 1_000L)
        }
    }
    val seconds = elapsed / 1_000L
    // Hours never wrap, so past 99 hours that field grows beyond two digits.
    Text(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
}
