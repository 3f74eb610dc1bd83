/*
 * Runs a checkout operation for one session. Cancellation is rethrown, and any other failure
 * becomes an issue on the view state.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.UnsupportedCheckoutException
import java.util.concurrent.CancellationException

internal suspend fun CheckoutFlow.performCheckout(
    operation: suspend (AccountSession) -> Unit,
    session: AccountSession,
    fallback: Copy,
) {
    try {
        operation(session)
    } catch (error: CancellationException) {
        // Rethrown first so that coroutine cancellation is never shown as a checkout issue.
        throw error
    } catch (error: Exception) {
        // A changed session or a handled expiry leaves the issue untouched.
        if (currentSession() != session || handleExpired(error, session)) return
        if (error is UnsupportedCheckoutException) {
            update { it.copy(issue = CheckoutFlow.UNSUPPORTED_PAYMENT) }
        } else {
            update { it.copy(issue = serviceProblem(error, fallback)) }
        }
    } finally {
        // Busy is cleared only while the same session is current, so a stale run leaves newer
        // state alone.
        if (currentSession() == session) {
            update { it.copy(busy = false) }
        }
    }
}
