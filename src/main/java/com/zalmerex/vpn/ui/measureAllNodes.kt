/*
 * Measures every target concurrently and returns only after all measurements have finished.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.tunnel.TunnelProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.measureAllNodes(
    targets: Set<String>,
    model: AppModel,
    current: TunnelProfile,
) {
    val parallelism = 4
    // The semaphore allows four measurements at a time, even though one coroutine starts per
    // target; an empty set returns at once.
    val semaphore = Semaphore(parallelism)
    targets.map { target ->
        async { model.measureNodeLatency(semaphore, current, target) }
    }.awaitAll()
}
