/*
 * Enumerates the three selectable colour themes: mint, blue and violet.
 */
package com.zalmerex.vpn.data

enum class ThemeChoice { MINT, BLUE, VIOLET }
