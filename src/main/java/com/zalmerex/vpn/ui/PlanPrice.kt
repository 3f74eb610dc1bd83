/*
 * A single price tied to one billing period, with the amount kept as text.
 */
package com.zalmerex.vpn.ui

data class PlanPrice(val period: BillingPeriod, val amount: String)
