/*
 * One batch of commission records and whether more records follow.
 */
package com.zalmerex.vpn.data

internal data class CommissionPage(
    val records: List<CommissionRecord>,
    val hasMore: Boolean
)
