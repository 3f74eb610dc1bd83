/*
 * Groups invite codes with their statistics, and the currency falls back to CNY when there are no
 * options.
 */
package com.zalmerex.vpn.data

data class InviteOverview(
    val codes: List<InviteCode>,
    val statistics: InviteStatistics,
    val options: CommissionOptions?,
) {
    val currencyCode: String get() = options?.currencyCode ?: "CNY"
}
