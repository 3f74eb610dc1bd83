/*
 * Turns server JSON into a subscription status and registration requirement flags, dropping or
 * rejecting numbers that fall outside their valid ranges.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject

fun JSONObject.decodeSubscriptionStatus(): SubscriptionStatus {
    val plan = optJSONObject("plan")
    val name = plan?.string("name")?.trim()?.takeIf(String::isNotEmpty)
    val planId = integer("plan_id")?.takeIf { it >= 0L }
    val embeddedId = plan?.integer("id")?.takeIf { it > 0L }
    // A positive top-level plan_id wins; zero falls back to the embedded id, so plan_id 0 with
    // plan.id 7 gives 7.
    val effectiveId = planId?.takeIf { it > 0L } ?: embeddedId
    val planState = when {
        // A null or zero plan_id means no plan only when plan is also null. Conflicting ids, or no
        // id and no name, yield UNKNOWN.
        has("plan_id") && (isNull("plan_id") || planId == 0L) ->
            if (isNull("plan")) SubscriptionPlanPresence.ABSENT
            else SubscriptionPlanPresence.UNKNOWN
        has("plan_id") && planId == null ||
            planId != null && embeddedId != null && planId != embeddedId ||
            effectiveId == null && name == null -> SubscriptionPlanPresence.UNKNOWN
        else -> SubscriptionPlanPresence.PRESENT
    }
    // Timestamps at or beyond the year 10000 are treated as invalid.
    val expiry = integer("expired_at")?.takeIf { it in 1L..253_402_300_799L }
    val uploaded = integer("u")?.takeIf { it >= 0L }
    val downloaded = integer("d")?.takeIf { it >= 0L }
    val total = integer("transfer_enable")?.takeIf { it >= 0L }
    // Expiry counts as known if it is valid or was sent as an explicit null.
    val expiryKnown = expiry != null || has("expired_at") && isNull("expired_at")
    return SubscriptionStatus(
        name,
        expiry,
        uploaded,
        downloaded,
        total,
        effectiveId,
        planState,
        expiryKnown,
    )
}

private fun JSONObject.requirement(key: String): Boolean {
    if (isNull(key)) return false
    flag(key)?.let { return it }
    // A missing or null key is false. If flag gives no boolean, only integers 0 and 1 are
    // accepted, and anything else throws INVALID_DATA.
    return when (integer(key)) {
        0L -> false
        1L -> true
        else -> throw ServiceException(ServiceProblem.INVALID_DATA)
    }
}

fun JSONObject.decodeRegistrationRequirements(): RegistrationRequirements {
    return RegistrationRequirements(
        requirement("is_email_verify"),
        requirement("is_invite_force"),
        requirement("is_recaptcha"),
    )
}
