/*
 * A three-way plan presence in which UNKNOWN is kept apart from ABSENT, with no logic here.
 */
package com.zalmerex.vpn.data

enum class SubscriptionPlanPresence {
    PRESENT,
    ABSENT,
    UNKNOWN,
}
