/*
 * Immutable invitation screen state: overview, paged commission records, and separate loading and
 * issue fields per area.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.CommissionRecord
import com.zalmerex.vpn.data.InviteOverview

data class InviteView(
    val overview: InviteOverview? = null,
    val loading: Boolean = false,
    val issue: Copy? = null,
    val records: List<CommissionRecord> = emptyList(),
    val detailsLoading: Boolean = false,
    val detailsIssue: Copy? = null,
    val hasMore: Boolean = true,
    val nextPage: Int = 1,
    val mutation: InviteMutation? = null,
    val actionIssue: Copy? = null,
    val completedAction: InviteMutation? = null,
)
