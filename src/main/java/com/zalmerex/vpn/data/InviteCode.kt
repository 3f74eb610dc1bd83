/*
 * Holds one invite code with an optional creation time and share link.
 */
package com.zalmerex.vpn.data

data class InviteCode(
    val code: String,
    val createdAt: Long?,
    val shareUrl: String?,
)
