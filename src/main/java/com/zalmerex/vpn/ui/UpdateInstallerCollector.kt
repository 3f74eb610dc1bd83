/*
 * Collects installer requests indefinitely, launching the installer only for non-null requests the
 * model accepts as consumed.
 */
package com.zalmerex.vpn.ui

import androidx.compose.runtime.State
import java.io.File

internal suspend fun collectUpdateInstallerRequests(
    model: AppModel,
    launchInstaller: State<(File) -> Unit>,
) {
    model.updateInstallerRequest.collect { request ->
        if (request != null && model.consumeUpdateInstallerRequest(request)) {
            // The State is read on each request, so the most recent launcher is used.
            launchInstaller.value(request.file)
        }
    }
}
