/*
 * Draws one row of a lazy node list: it finds the node by index, works out its latency status, and
 * passes selection, enablement and a remembered select callback to NodeRow.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zalmerex.vpn.tunnel.TunnelNode

private class NodeListItem(
    private val items: List<TunnelNode>,
    private val state: AppState,
    private val flags: androidx.compose.ui.graphics.ImageBitmap,
    private val selected: String?,
    private val changing: Boolean,
    private val model: AppModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val n = items[index]
        // This is null when there is no latency entry for the node; otherwise it is true only when
        // the stored value is non-null.
        val known = if (state.latency.containsKey(n.id)) state.latency[n.id] != null else null
        // Rows are enabled only while changing is false, and the click lambda is remembered per
        // model and node.
        NodeRow(n, flags, selected == n.id, known, !changing, remember(model, n) { { model.select(n.id) } })
    }
}
