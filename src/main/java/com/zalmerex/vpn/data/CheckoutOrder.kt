/*
 * One checkout order, with amounts in whole cents; optional fields stay null when unset.
 */
package com.zalmerex.vpn.data

data class CheckoutOrder(
    val orderNumber: String,
    val planName: String?,
    val period: String?,
    val amountDueCents: Long,
    val balanceAppliedCents: Long,
    val status: CheckoutOrderStatus,
    val createdAt: Long?,
    val planId: Int? = null
)
