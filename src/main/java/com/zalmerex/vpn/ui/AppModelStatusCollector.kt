/*
 * Reacts to each tunnel status in order, so that the latency sweep and the saved node and mode
 * stay in step with what the tunnel reports.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collects [AppModel]'s tunnel status: on CONNECTING/DISCONNECTING it cancels the running latency
 *  sweep, and on a CONNECTED status that carries an error it takes over the node and mode the tunnel
 *  reports into [UiSettings] and [AppModel.mutable]. The node is only stored in the settings when it
 *  is still in the node list. */
class AppModelStatusCollector(private val model: AppModel) : FlowCollector<TunnelStatus> {

    override suspend fun emit(status: TunnelStatus) {
        if (status.phase == TunnelPhase.CONNECTING ||
            status.phase == TunnelPhase.DISCONNECTING
        ) {
            // With no sweep running, latencyJob is null and this does nothing.
            model.latencyJob?.cancel()
        }
        if (status.phase == TunnelPhase.CONNECTED && status.error != null) {
            val node = status.nodeId
            val mode = status.mode
            // An id missing from the current node list leaves the stored node unchanged.
            if (node != null && model.state.value.nodes.any { it.id == node }) {
                model.settings.selectedNodeId = node
            }
            if (mode != null) {
                model.settings.routeMode = mode
            }
            // Null fields keep their old values, but a non-null node is shown as selected even
            // when the list check above kept it out of the settings.
            model.mutable.update {
                it.copy(
                    selected = node ?: it.selected,
                    mode = mode ?: it.mode,
                )
            }
        }
    }
}
