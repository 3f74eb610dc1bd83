/*
 * Bridges an item-based content-type selector to index-based lookup; an out-of-range index throws
 * from the list read.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.InviteCode

// Maps a list index to the content type of the invite code at that position.
private class InviteCodeContentTypeAt(
    private val contentType: (InviteCode) -> Any?,
    private val items: List<InviteCode>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
