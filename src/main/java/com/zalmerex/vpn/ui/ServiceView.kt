/*
 * State for a service screen: loading flag, entries, optional issue text and ticket permissions.
 */
package com.zalmerex.vpn.ui

data class ServiceView(
    val loading: Boolean = false,
    val entries: List<ServiceEntry> = emptyList(),
    val issue: Copy? = null,
    val ticketId: Int? = null,
    val canReply: Boolean = false,
    val canClose: Boolean = false
)
