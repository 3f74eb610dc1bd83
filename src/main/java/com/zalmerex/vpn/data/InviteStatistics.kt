/*
 * Invite count, commission rate and commission amounts, each of which may be null.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal

data class InviteStatistics(
    val invitedCount: Long?,
    val commissionRatePercent: BigDecimal?,
    val pendingCommissionCents: BigDecimal?,
    val availableCommissionCents: BigDecimal?,
)
