/*
 * Groups an invite mutation type with an amount and a currency code.
 */
package com.zalmerex.vpn.ui

import java.math.BigDecimal

internal data class CommissionAction(
    val type: InviteMutation,
    val availableCents: BigDecimal,
    val currencyCode: String,
)
