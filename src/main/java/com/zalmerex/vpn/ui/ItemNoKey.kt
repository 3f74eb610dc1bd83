/*
 * A function object that ignores its argument and always returns null.
 */
package com.zalmerex.vpn.ui

private data object ItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
