/*
 * Three theme choices: follow the system, always light, or always dark.
 */
package com.zalmerex.vpn.data

enum class DarkMode {
    SYSTEM,
    LIGHT,
    DARK
}
