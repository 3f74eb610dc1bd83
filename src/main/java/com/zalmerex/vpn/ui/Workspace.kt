/*
 * Builds the Compose screens for the node list, the account page and the settings panel. Each
 * screen reads an AppState, plus a TunnelStatus where the tunnel matters, and sends user actions
 * back through AppModel methods. The node header and the node list both order nodes with
 * sortedNodes, so a speed test runs in the same order the list shows. isTransitioning gates both
 * starting a measurement and picking a node, so neither can happen while the tunnel is connecting
 * or disconnecting. The account page keeps its own sign-out confirmation flag, and the settings
 * panel measures its width once to decide whether all choice groups sit in rows or in stacks.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalmerex.vpn.R
import com.zalmerex.vpn.data.AppLanguage
import com.zalmerex.vpn.data.DarkMode
import com.zalmerex.vpn.data.SubscriptionStatus
import com.zalmerex.vpn.data.ThemeChoice
import com.zalmerex.vpn.tunnel.TunnelNode
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelStatus

import java.text.DateFormat
import java.util.Date

private val NodeHeaderActionSpacing = 6.dp
/**
 * Reserved width of the header action row: two icon buttons plus the one gap between them. It uses
 * the same NodeHeaderActionSpacing as the Row below, so space held by callers matches what the Row
 * draws.
 */
val NodeHeaderActionsWidth = headerIconSize * 2 + NodeHeaderActionSpacing

/** Sync and speed-test buttons for the node list header. */
@Composable
fun NodeHeaderActions(state: AppState, tunnel: TunnelStatus, model: AppModel) {
    // The label, glyph and enabled state all switch on state.measuring, so the same button shows a
    // start cue or a stop cue.
    val refreshLabel = tr("同步", "Sync")
    val measureLabel = tr(if (state.measuring) "停止" else "测速", if (state.measuring) "Stop" else "Speed test")
    val measureGlyph = if (state.measuring) Glyph.STOP else Glyph.SPEED
    // Both a tunnel phase change and a profile refresh count as busy. Only starting a measurement
    // is blocked by busy; refresh is blocked only by another refresh.
    val busy = isTransitioning(tunnel) || state.refreshing
    val canRefresh = !state.refreshing
    // While measuring, the button stays enabled so the user can stop. Starting a test needs no
    // plan notice, no busy state and at least one node.
    val canMeasure = state.measuring || (state.planAttention == null && !busy && state.nodes.isNotEmpty())
    // Node ids are sorted when the button is clicked, not at composition, so the test follows the
    // current latency order. The same lambda runs for both the start and stop labels; this code
    // does not branch on state.measuring.
    val measureNodes = {
        model.measureNodes(sortedNodes(state).map(TunnelNode::id))
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(NodeHeaderActionSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HeaderIconButton(refreshLabel, Glyph.REFRESH, model::refreshProfile, enabled = canRefresh)
        HeaderIconButton(measureLabel, measureGlyph, measureNodes, enabled = canMeasure)
    }
}

/** Node list sorted by latency, preceded by busy, plan and issue notices. */
@Composable
fun Nodes(state: AppState, tunnel: TunnelStatus, model: AppModel) {
    // The shared flag image is loaded once here and passed to every row, so rows do not each load
    // it.
    val flags = ImageBitmap.imageResource(R.drawable.node_flags)
    val connected = tunnel.phase == TunnelPhase.CONNECTED
    val changingNode = isTransitioning(tunnel)
    // A connected tunnel's own node wins. state.selected is used when the tunnel is not connected
    // or reports no node id.
    val activeNode = (if (connected) tunnel.nodeId else null) ?: state.selected
    // Sorting is recomputed only when the node list or the latency map changes, not on every
    // recomposition.
    val ordered = remember(state.nodes, state.latency) { sortedNodes(state) }
    val planAttention = state.planAttention

    LazyColumn(
        modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The busy row comes first, so it stays at the top above any notice or node.
        if (state.measuring || state.refreshing) item { Busy() }
        if (planAttention != null) {
            item {
                EmptyBlock(
                    Glyph.NODES,
                    tr("暂无线路", "No routes available"),
                    tr(planAttention.reason)
                )
            }
            // Leaving the builder here means that, while a plan notice is shown, no issue line,
            // empty block or node rows are added, even if nodes exist.
            return@LazyColumn
        }
        // A node issue is shown inline, but the nodes are still listed below it.
        state.nodeIssue?.let { item { InlineError(tr(it)) } }
        // The empty block is hidden while refreshing, so during a refresh only the busy row shows.
        if (ordered.isEmpty() && !state.refreshing) {
            item {
                EmptyBlock(
                    Glyph.NODES,
                    tr("暂无节点", "No nodes"),
                    tr("连接后才会拉取并显示线路节点。", "Route nodes appear after a plan allows a connection.")
                )
            }
        }
        // Rows are keyed by node id so each row keeps its identity when a new measurement re-sorts
        // the list. LazyColumn keys must be unique, so duplicate node ids are not allowed here.
        items(ordered.size, key = { ordered[it].id }) { index ->
            val node = ordered[index]
            // online is null for an unmeasured node, which shows no badge. A failed measurement,
            // kept as null, gives false, shown as timed out, and a latency gives true. Rows are
            // disabled while the tunnel is changing phase.
            NodeRow(
                node = node,
                flags = flags,
                selected = node.id == activeNode,
                online = if (state.latency.containsKey(node.id)) state.latency[node.id] != null else null,
                enabled = !changingNode
            ) { model.select(node.id) }
        }
    }
}

private fun isTransitioning(status: TunnelStatus) =
    status.phase == TunnelPhase.CONNECTING || status.phase == TunnelPhase.DISCONNECTING

/** Sorts by measured latency, unmeasured nodes last, then by name. */
private fun sortedNodes(state: AppState): List<TunnelNode> {
    // Latency is the primary key and name breaks ties; a missing latency counts as Int.MAX_VALUE.
    // Example: A=120, B=40, C unmeasured, D=40 gives B, D, A, C.
    return state.nodes.sortedWith(
        compareBy({ state.latency[it.id] ?: Int.MAX_VALUE }, TunnelNode::name)
    )
}

/** Stable row shape; state changes its trailing cue without changing layout. */
@Composable
internal fun NodeRow(
    node: TunnelNode,
    flags: ImageBitmap,
    selected: Boolean,
    online: Boolean?,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The minimum height and the fixed trailing slot keep every row the same size whether or not
    // it is selected or measured.
    val p = LocalPalette.current
    val shape = RoundedCornerShape(18.dp)
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        color = Color.Transparent,
        modifier = Modifier
            .fillMaxWidth()
            .glassPanel(shape, selected)
            .semantics { this.selected = selected }
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 67.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NodeFlag(node.flag, flags)
            Text(node.displayName, Modifier.weight(1f), color = p.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 19.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The badge appears only when a measurement exists. Green and red come from the
            // palette's accent and error colors at 10% alpha behind the label.
            online?.let { result ->
                val color = if (result) p.accent else p.error
                val reason = if (result) tr("在线", "Online") else tr("超时", "Timed out")
                Surface(shape = RoundedCornerShape(12.dp), color = color.copy(alpha = .10f)) {
                    Text(reason, Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = color, fontSize = 12.sp, lineHeight = 16.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            }
            if (selected) {
                Box(Modifier.size(22.dp).background(p.button, CircleShape), contentAlignment = Alignment.Center) {
                    Mark(Glyph.CHECK, Modifier, p.onButton, 14, 2.2f)
                }
            } else {
                // This spacer is the same 22dp as the check circle, so the name's width does not
                // change when selection moves.
                Spacer(Modifier.width(22.dp))
            }
        }
    }
}

/**
 * Account screen showing the signed-in email, the quota card and a sign-out button that first asks
 * for confirmation.
 */
@Composable
fun Account(state: AppState, model: AppModel) {
    // Nothing is drawn without a session.
    val session = state.session ?: return
    var confirmSignOut by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Panel(Modifier.fillMaxWidth(), glass = true) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                TileIcon(Glyph.ACCOUNT)
                SectionTitle(session.email, Modifier.weight(1f))
            }
        }
        QuotaCard(state.quota, state.refreshing, state.planAttention, model::openPlanAttentionPlans)
        // Tapping the button only opens the dialog. It is disabled while state.busy is set.
        ActionButton(tr("退出登录", "Sign out"), { confirmSignOut = true }, Modifier.fillMaxWidth(), enabled = !state.busy, glyph = Glyph.LOG_OUT)
    }
    // Dismiss and Cancel only clear the flag; Sign out clears it and then calls model.signOut.
    if (confirmSignOut) {
        GlassDialog(
            { confirmSignOut = false },
            { ActionButton(tr("退出", "Sign out"), { confirmSignOut = false; model.signOut() }, glyph = Glyph.LOG_OUT) },
            { ActionButton(tr("取消", "Cancel"), { confirmSignOut = false }) },
            title = { Text(tr("退出登录?", "Sign out?")) },
            text = { Text(tr("需要重新输入密码或 passkey 才能同步套餐和节点。", "Password or passkey is required to sync plans and nodes again.")) }
        )
    }
}

/** Plan name, expiry and data usage of the current subscription. */
@Composable
private fun QuotaCard(
    quota: SubscriptionStatus?,
    refreshing: Boolean,
    planAttention: PlanAttention?,
    onPlanAttention: () -> Unit
) {
    Panel(Modifier.fillMaxWidth()) {
        SectionTitle(tr("当前套餐", "Current plan"), Modifier.padding(bottom = 8.dp))
        // Plan details are skipped when there is no quota or the notice is NO_PLAN. The fallback
        // hint is shown only when there is no notice, because the notice block below already
        // explains the state.
        if (quota == null || planAttention == PlanAttention.NO_PLAN) {
            if (planAttention == null) {
                val message = if (refreshing) {
                    tr("正在同步套餐…", "Syncing your plan…")
                } else {
                    tr("暂无套餐信息。", "No plan information yet.")
                }
                Hint(message)
            }
        } else {
            Text(quota.planName ?: tr("订阅套餐", "Subscription"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // expiresAt is read as epoch seconds and multiplied by 1000 for Date. Values below 1
            // or at 32_503_680_001 and above fall back to the "no expiry" text, as does null.
            val expiryText = quota.expiresAt
                ?.takeIf { it >= 1L && it < 32_503_680_001L }
                ?.let { tr("到期 ", "Expires ") + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it * 1000)) }
                ?: tr("未提供到期日", "No expiry date provided")
            Hint(expiryText, Modifier.padding(vertical = 5.dp))
            val used = quota.usedBytes; val limit = quota.limitBytes
            // A bar is shown only with a positive limit and a known usage, which also prevents
            // dividing by zero.
            if (limit != null && limit > 0 && used != null) {
                // Example: 3 GiB used of 10 GiB gives 0.3. Usage above the limit clamps to 1.0,
                // and a negative value clamps to 0.0.
                val r = (used.toDouble() / limit).coerceIn(0.0, 1.0).toFloat()
                LinearProgressIndicator(progress = { r }, Modifier.fillMaxWidth())
                Hint(tr("已用 ", "Used ") + dataSize(used) + " / " + dataSize(limit), Modifier.padding(top = 7.dp))
            }
        }
        // Any plan notice adds its reason and an action button, whether or not plan details were
        // shown above.
        planAttention?.let { cause ->
            Hint(tr(cause.reason), Modifier.padding(top = 8.dp))
            ActionButton(
                text = tr(cause.action),
                onClick = onPlanAttention,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                glyph = Glyph.BAG
            )
        }
    }
}

/**
 * Settings panel with theme, display mode and language choices, laid out in rows or stacks to fit
 * the width.
 */
@Composable
fun SettingsPanel(state: AppState, model: AppModel) {
    Panel(Modifier.fillMaxWidth()) {
        SectionTitle(tr("外观及语言", "Appearance & language"))
        BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 8.dp)) {
            val hSpace = 8.dp
            // Rough width of one choice button: four 13sp characters plus 36dp.
            val needed = with(LocalDensity.current) { 13.sp.toDp() } * 4 + 36.dp
            // All three groups share one flag, so they switch layout together. Example at font
            // scale 1: 13.sp is 13dp, one button is 52+36=88dp, and rows need 3×88+2×8=280dp. At
            // font scale 1.3 the threshold rises to about 327dp.
            val wide = maxWidth >= needed * 3 + hSpace * 2
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingsChoices(
                    tr("主题配色", "COLOR THEME"),
                    ThemeChoice.entries,
                    state.theme,
                    wide,
                    hSpace,
                    model::setTheme
                ) {
                    // Each when covers every enum entry. Adding an entry breaks the build until it
                    // gets a label here.
                    when (it) {
                        ThemeChoice.MINT -> tr("淡绿", "Mint")
                        ThemeChoice.BLUE -> tr("浅蓝", "Blue")
                        ThemeChoice.VIOLET -> tr("浅紫", "Violet")
                    }
                }
                SettingsChoices(
                    tr("显示模式", "DISPLAY MODE"),
                    DarkMode.entries,
                    state.dark,
                    wide,
                    hSpace,
                    model::setDark
                ) {
                    when (it) {
                        DarkMode.SYSTEM -> tr("跟随系统", "System")
                        DarkMode.LIGHT -> tr("浅色", "Light")
                        DarkMode.DARK -> tr("深色", "Dark")
                    }
                }
                SettingsChoices(
                    tr("应用语言", "LANGUAGE"),
                    AppLanguage.entries,
                    state.language,
                    wide,
                    hSpace,
                    model::setLanguage
                ) {
                    when (it) {
                        AppLanguage.SYSTEM -> tr("跟随系统", "System")
                        // Language names stay in their own language and do not go through tr.
                        AppLanguage.CHINESE -> "简体中文"
                        AppLanguage.ENGLISH -> "English"
                    }
                }
            }
        }
    }
}

/** Titled choice buttons, in a row when `horizontal` is set, otherwise stacked. */
@Composable
private fun <T> SettingsChoices(
    title: String,
    choices: List<T>,
    selected: T,
    horizontal: Boolean,
    space: Dp,
    onSelect: (T) -> Unit,
    label: @Composable (T) -> String
) {
    // A choice is active when it equals selected. An active choice gets a check glyph and the
    // selected semantics flag.
    @Composable
    fun Choice(choice: T, modifier: Modifier) {
        val active = choice == selected
        ActionButton(
            text = label(choice),
            onClick = { onSelect(choice) },
            modifier = modifier.semantics { this.selected = active },
            glyph = if (active) Glyph.CHECK else null,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Overline(title)
        // In a row, each button gets an equal weight so all three share the width evenly. When
        // stacked, each button fills the full width.
        if (horizontal) {
            Row(
                Modifier.fillMaxWidth().selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(space),
                verticalAlignment = Alignment.Top
            ) {
                choices.forEach { choice -> Choice(choice, Modifier.weight(1f)) }
            }
        } else {
            // selectableGroup lets accessibility services treat the buttons as one single-choice
            // set.
            Column(Modifier.fillMaxWidth().selectableGroup(), verticalArrangement = Arrangement.spacedBy(space)) {
                choices.forEach { choice -> Choice(choice, Modifier.fillMaxWidth()) }
            }
        }
    }
}

/** Placeholder panel with an optional action button. */
@Composable
fun EmptyBlock(glyph: Glyph, title: String, detail: String, actionLabel: String? = null, onAction: () -> Unit = {}) {
    // The action button appears only when action text is given. onAction defaults to a no-op.
    Panel(Modifier.fillMaxWidth()) {
        TileIcon(glyph); Spacer(Modifier.height(10.dp))
        SectionTitle(title); Hint(detail, Modifier.padding(top = 5.dp))
        actionLabel?.let { ActionButton(it, onAction, Modifier.padding(top = 8.dp)) }
    }
}
