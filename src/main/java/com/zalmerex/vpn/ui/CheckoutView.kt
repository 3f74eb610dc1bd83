/*
 * Immutable state of one checkout screen, changed by replacing it with modified copies through
 * update.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.CheckoutOrder
import com.zalmerex.vpn.data.CheckoutPaymentMethod

/**
 * Every field has a default, so CheckoutView() is the empty starting state with nothing loaded,
 * selected or running.
 */
data class CheckoutView(
    val plan: ServiceEntry? = null,
    val period: BillingPeriod? = null,
    val orderNumber: String? = null,
    val order: CheckoutOrder? = null,
    val openOrders: List<CheckoutOrder> = emptyList(),
    val methods: List<CheckoutPaymentMethod> = emptyList(),
    val methodsLoaded: Boolean = false,
    val methodId: Int? = null,
    val ready: Boolean = false,
    val busy: Boolean = false,
    val checking: Boolean = false,
    val issue: Copy? = null,
    val paymentUrl: String? = null,
    val paymentSubmitted: Boolean = false,
)
