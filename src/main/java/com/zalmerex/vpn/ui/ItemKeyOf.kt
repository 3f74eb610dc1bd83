/*
 * Maps a list index to the key function's result for that item.
 */
package com.zalmerex.vpn.ui

private class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
