/*
 * Commission entry with amounts in BigDecimal cents and an optional creation time.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal

data class CommissionRecord(
    val id: Long,
    val orderNumber: String,
    val orderAmountCents: BigDecimal,
    val commissionAmountCents: BigDecimal,
    val createdAt: Long?
)
