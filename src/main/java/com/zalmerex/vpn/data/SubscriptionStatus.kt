/*
 * Carries a subscription's plan, expiry and traffic figures, derives used and remaining bytes from
 * them, and maps everything to an access state for a given time.
 */
package com.zalmerex.vpn.data

data class SubscriptionStatus(
    val planName: String?,
    val expiresAt: Long?,
    val uploadedBytes: Long?,
    val downloadedBytes: Long?,
    val limitBytes: Long?,
    val planId: Long?,
    private val planPresence: SubscriptionPlanPresence,
    private val expirationKnown: Boolean,
) {
    val usedBytes: Long?
        get() = if (uploadedBytes == null || downloadedBytes == null) {
            null
        } else {
            // Caps the sum at Long.MAX_VALUE: upload MAX-10 plus download 50 gives MAX.
            uploadedBytes + minOf(downloadedBytes, Long.MAX_VALUE - uploadedBytes)
        }

    val remainingBytes: Long?
        get() {
            val used = usedBytes
            // Floors at zero: limit 100 with 150 used gives 0, not -50.
            return if (limitBytes == null || used == null) null else limitBytes - minOf(limitBytes, used)
        }

    fun accessAt(nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L): SubscriptionAccess =
        when (planPresence) {
            SubscriptionPlanPresence.ABSENT -> SubscriptionAccess.NO_PLAN
            SubscriptionPlanPresence.UNKNOWN -> SubscriptionAccess.UNKNOWN
            SubscriptionPlanPresence.PRESENT -> when {
                // Checks run in order, so expired wins over exhausted quota; expiry equal to now
                // counts as expired.
                expiresAt != null && expiresAt <= nowEpochSeconds -> SubscriptionAccess.EXPIRED
                remainingBytes == 0L -> SubscriptionAccess.QUOTA_EXHAUSTED
                remainingBytes == null -> SubscriptionAccess.UNKNOWN
                // ACTIVE needs known remaining quota and a known expiration.
                expirationKnown -> SubscriptionAccess.ACTIVE
                else -> SubscriptionAccess.UNKNOWN
            }
        }
}
