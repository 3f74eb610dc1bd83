/*
 * Pairs a page of announcements with a flag for whether more exist.
 */
package com.zalmerex.vpn.data

data class AnnouncementPage(
    val announcements: List<Announcement>,
    val hasMore: Boolean,
)
