/*
 * Key selector that returns null for every invite code, whatever its contents.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.InviteCode

private object InviteCodeNullKey : (InviteCode) -> Nothing? {
    override fun invoke(item: InviteCode): Nothing? = null
}
