/*
 * Withdrawal method names, whether withdrawals are closed, and a currency code.
 */
package com.zalmerex.vpn.data

data class CommissionOptions(
    val withdrawalMethods: List<String>,
    val withdrawalsClosed: Boolean,
    val currencyCode: String
)
