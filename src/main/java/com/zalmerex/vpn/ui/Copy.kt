/*
 * Holds one piece of text in Chinese and English, and text picks one by UI language.
 */
package com.zalmerex.vpn.ui

data class Copy(val zh: String, val en: String) {
    fun text(zhUi: Boolean) = if (zhUi) zh else en
}
