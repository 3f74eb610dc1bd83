/*
 * Holds the fourteen named colors of one color scheme; as a data class, palettes compare and copy
 * by value.
 */
package com.zalmerex.vpn.ui

import androidx.compose.ui.graphics.Color

data class Palette(
    val canvas: Color,
    val panel: Color,
    val raised: Color,
    val stroke: Color,
    val text: Color,
    val secondary: Color,
    val tint: Color,
    val accent: Color,
    val signal: Color,
    val button: Color,
    val onButton: Color,
    val heroA: Color,
    val heroB: Color,
    val error: Color,
)
