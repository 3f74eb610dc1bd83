/*
 * Key selector that yields null for every commission record it receives.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.CommissionRecord

private object InviteRecordNullKey : (CommissionRecord) -> Nothing? {
    override fun invoke(item: CommissionRecord): Nothing? = null
}
