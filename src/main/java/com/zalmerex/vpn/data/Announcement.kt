/*
 * Holds one announcement's id, title, content and optional publish time.
 */
package com.zalmerex.vpn.data

data class Announcement(
    val id: Long,
    val title: String,
    val content: String,
    val publishedAt: Long?,
)
