/*
 * Models a plan offer and decides whether it adds traffic beyond the user's current limit.
 */
package com.zalmerex.vpn.ui

/** A subscription plan's offer: its traffic in GB and the price for each billing period. */
data class PlanDetails(val dataGb: Long?, val prices: List<PlanPrice>, val id: Int? = null) {
    /**
     * `true` only when this plan has an id, a traffic figure that exceeds the traffic the user
     * already holds, and at least one price that is not a reset.
     */
    fun offersMoreDataThan(currentLimitBytes: Long): Boolean {
        // A plan with no traffic figure never qualifies; the limit is truncated to whole GB, so a
        // 5.5 GB limit counts as 5 and needs a plan of 6 GB or more.
        val granted = dataGb ?: return false
        // 1_073_741_824 bytes per plan GB
        return currentLimitBytes >= 0 &&
            granted > currentLimitBytes / BytesPerPlanGb &&
            id != null &&
            prices.any { it.period != BillingPeriod.RESET }
    }
}
