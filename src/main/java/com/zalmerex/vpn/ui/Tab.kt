/*
 * Names the three top-level tabs.
 */
package com.zalmerex.vpn.ui

enum class Tab { HOME, PLANS, MORE }
