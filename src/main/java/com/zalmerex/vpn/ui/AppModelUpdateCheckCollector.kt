/*
 * Acts on an emission only if it matches the target recomputed from the model's live state and
 * tunnel, so stale targets are skipped.
 */
package com.zalmerex.vpn.ui

import kotlinx.coroutines.flow.FlowCollector

/** Collects the update check targets of [AppModel]: a target is ignored unless it still matches the
 *  current state and tunnel; a running check for a different target is cancelled, and a non-null
 *  target gets its check started. */
class AppModelUpdateCheckCollector(private val model: AppModel) : FlowCollector<UpdateCheckTarget?> {

    override suspend fun emit(target: UpdateCheckTarget?) {
        val currentTarget = model.state.value.updateCheckTarget(model.tunnel.value)
        if (target != currentTarget) return
        // A null target also cancels any running check, while an equal target leaves it running.
        if (model.runningUpdateCheck?.target != target) model.cancelUpdateCheck()
        target?.let { model.startUpdateCheck(it, true) }
    }
}
