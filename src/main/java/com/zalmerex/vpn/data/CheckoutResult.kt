/*
 * What a started checkout leads to: a payment page to open in the browser, or an order that only
 * awaits its status.
 */
package com.zalmerex.vpn.data

sealed interface CheckoutResult {
    data class Browser(val url: String) : CheckoutResult

    data object AwaitingStatus : CheckoutResult
}
