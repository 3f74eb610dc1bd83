/*
 * Two route choices, RULE and GLOBAL, with no behavior attached here.
 */
package com.zalmerex.vpn.data

enum class RouteMode {
    RULE,
    GLOBAL,
}
