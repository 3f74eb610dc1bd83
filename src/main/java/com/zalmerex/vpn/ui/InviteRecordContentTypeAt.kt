/*
 * Turns a record-based content-type selector into index-based lookup; the list is read directly,
 * so bad indices throw.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.CommissionRecord

// Maps a list index to the content type of the commission record at that position.
private class InviteRecordContentTypeAt(
    private val contentType: (CommissionRecord) -> Any?,
    private val items: List<CommissionRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
