package com.zalmerex.vpn.ui

/** A customer-service item. */
data class ServiceEntry(
    val title: String,
    val detail: String = "",
    val date: String = "",
    val badge: Copy? = null,
    val id: Int? = null,
    val plan: PlanDetails? = null,
    val orderNumber: String? = null
)
