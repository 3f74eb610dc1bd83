/*
 * Pairs each billing option with a price field name and a bilingual label. For example, YEAR maps
 * to year_price and shows as 年付 or Yearly, while RESET labels a traffic reset rather than a time
 * period.
 */
package com.zalmerex.vpn.ui

enum class BillingPeriod(val field: String, val label: Copy) {
    MONTH("month_price", Copy("月付", "Monthly")),
    QUARTER("quarter_price", Copy("季付", "Quarterly")),
    HALF_YEAR("half_year_price", Copy("半年付", "Every 6 months")),
    YEAR("year_price", Copy("年付", "Yearly")),
    TWO_YEARS("two_year_price", Copy("两年付", "Every 2 years")),
    THREE_YEARS("three_year_price", Copy("三年付", "Every 3 years")),
    ONE_TIME("onetime_price", Copy("一次性", "One-time")),
    RESET("reset_price", Copy("重置流量", "Traffic reset"))
}
