/*
 * Bundles a ticket's entries with flags saying whether it may be replied to or closed.
 */
package com.zalmerex.vpn.ui

data class TicketThread(
    val entries: List<ServiceEntry>,
    val canReply: Boolean,
    val canClose: Boolean
)
