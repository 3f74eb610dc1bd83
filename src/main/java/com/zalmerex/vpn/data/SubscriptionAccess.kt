/*
 * Five subscription states, including UNKNOWN, with no behavior attached in this enum.
 */
package com.zalmerex.vpn.data

enum class SubscriptionAccess {
    NO_PLAN,
    EXPIRED,
    QUOTA_EXHAUSTED,
    ACTIVE,
    UNKNOWN,
}
