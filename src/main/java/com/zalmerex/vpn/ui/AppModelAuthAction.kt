/*
 * Wraps auth work so that failures reach the UI and the busy flag is cleared after the work ends.
 */
package com.zalmerex.vpn.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

/** Runs an auth flow for [AppModel]: cancellation propagates, any other [Exception] is passed to
 *  [reportAuthError], and the auth busy flag is cleared afterwards in every case. */
suspend fun AppModel.runAuthAction(
    work: suspend () -> Unit,
    fallback: Copy,
) {
    try {
        work()
    } catch (exception: CancellationException) {
        // Rethrown before the general Exception catch, which would otherwise report cancellation
        // as an auth error.
        throw exception
    } catch (exception: Exception) {
        reportAuthError(exception, fallback)
    } finally {
        resetAuthState()
    }
}

/** Clears the auth busy flag in the UI state. */
private fun AppModel.resetAuthState() {
    mutable.update { it.copy(busy = false) }
}
