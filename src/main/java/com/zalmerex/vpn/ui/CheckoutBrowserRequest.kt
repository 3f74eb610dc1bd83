/*
 * Immutable pairing of an order number with its checkout URL.
 */
package com.zalmerex.vpn.ui

data class CheckoutBrowserRequest(
    val orderNumber: String,
    val url: String
)
