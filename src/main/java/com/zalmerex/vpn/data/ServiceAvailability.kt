package com.zalmerex.vpn.data

enum class ServiceAvailability {
    CURRENT,
    CACHED,
}
