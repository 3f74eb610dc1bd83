/*
 * Lists the plan problems the UI can flag, each pairing a Chinese and English reason with a
 * matching action label.
 */
package com.zalmerex.vpn.ui

enum class PlanAttention(
    val reason: Copy,
    val action: Copy,
) {
    EXPIRED(
        Copy("你的套餐已到期。", "Your plan has expired."),
        Copy("续费套餐", "Renew plan"),
    ),
    /**
     * This is the only case whose reason suggests switching plans rather than renewing or buying
     * one.
     */
    QUOTA_EXHAUSTED(
        Copy(
            "你的套餐流量已用完，建议换用流量更多的套餐。",
            "You’ve used all the data in your plan. Consider switching to a plan with more data.",
        ),
        Copy("选择套餐", "Choose a plan"),
    ),
    NO_PLAN(
        Copy("当前账号还没有套餐。", "You don’t have a plan yet."),
        Copy("购买套餐", "Buy a plan"),
    ),
}
