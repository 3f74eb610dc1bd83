/*
 * Bridges an item-keyed selector to index-based lookup by reading the list at each index.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.InviteCode

// Maps a list index to the key of the invite code at that position.
private class InviteCodeKeyAt(
    private val key: (InviteCode) -> Any,
    private val items: List<InviteCode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
