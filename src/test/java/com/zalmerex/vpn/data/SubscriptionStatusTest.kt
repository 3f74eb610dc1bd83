/*
 * Tests decodeSubscriptionStatus and accessAt at the fixed instant now. Each case is a small
 * account JSON. A plan needs a plan_id, a plan object with the same id, transfer_enable and an
 * expired_at field; conflicting or missing facts give UNKNOWN.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionStatusTest {
    private val now = 1_800_000_000L

    private fun access(json: String) = JSONObject(json).decodeSubscriptionStatus().accessAt(now)

    @Test
    fun activePlanEndsByExpiryOrQuota() {
        val plan = """"plan_id":7,"plan":{"id":7,"name":"Pro"},"transfer_enable":100"""
        // Expiry at now + 1 is still active. A null expired_at never expires. Expiry equal to now
        // already counts as expired.
        assertEquals(SubscriptionAccess.ACTIVE, access("""{$plan,"expired_at":${now + 1},"u":10,"d":20}"""))
        assertEquals(SubscriptionAccess.ACTIVE, access("""{$plan,"expired_at":null,"u":10,"d":20}"""))
        assertEquals(SubscriptionAccess.EXPIRED, access("""{$plan,"expired_at":$now,"u":10,"d":20}"""))
        // u + d = 110 exceeds transfer_enable 100, while 10 + 20 = 30 stays within it.
        assertEquals(SubscriptionAccess.QUOTA_EXHAUSTED, access("""{$plan,"expired_at":${now + 1},"u":60,"d":50}"""))
        // Expiry is checked before quota.
        assertEquals(SubscriptionAccess.EXPIRED, access("""{$plan,"expired_at":1,"u":60,"d":50}"""))
    }

    @Test
    fun missingOrConflictingFactsAreNotActive() {
        // A null plan_id gives NO_PLAN, not UNKNOWN.
        assertEquals(SubscriptionAccess.NO_PLAN, access("""{"plan_id":null,"plan":null,"u":0,"d":0}"""))
        // Plan id 7 against a plan object with id 8 conflicts. The next two cases lack the plan
        // object and transfer_enable in turn.
        assertEquals(SubscriptionAccess.UNKNOWN, access("""{"plan_id":7,"plan":{"id":8},"transfer_enable":100,"u":0,"d":0,"expired_at":null}"""))
        assertEquals(SubscriptionAccess.UNKNOWN, access("""{"plan_id":7,"transfer_enable":100,"u":0,"d":0}"""))
        assertEquals(SubscriptionAccess.UNKNOWN, access("""{"plan_id":7,"expired_at":null,"u":0,"d":0}"""))
    }
}
