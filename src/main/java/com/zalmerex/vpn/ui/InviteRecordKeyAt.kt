/*
 * Turns an item-keyed selector for commission records into index-based lookup by reading the list
 * at each position.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.CommissionRecord

// Maps a list index to the key of the commission record at that position.
private class InviteRecordKeyAt(
    private val key: (CommissionRecord) -> Any,
    private val items: List<CommissionRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
