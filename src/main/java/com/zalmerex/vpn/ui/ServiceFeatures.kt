/*
 * Helpers for comparing client version strings and turning byte counts into short readable sizes.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.ClientVersion
import java.util.Locale

fun isNewer(candidate: String, current: String): Boolean {
    // If either string fails to parse, the result is false rather than an error.
    val new = ClientVersion.parse(candidate) ?: return false
    val old = ClientVersion.parse(current) ?: return false
    return new > old
}

internal const val BytesPerPlanGb = 1_073_741_824L

fun dataSize(value: Long, empty: String = "0 B"): String {
    if (value <= 0L) return empty
    val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    var size = value.toDouble()
    var unit = 0
    while (size >= 1024 && unit < units.lastIndex) {
        size /= 1024
        unit++
    }
    // Bytes and values of 100 or more get no decimals, so 1536 gives 1.5 KB and 157286400 gives
    // 150 MB.
    val decimals = if (unit == 0 || size >= 100) 0 else 1
    return "%.${decimals}f %s".format(Locale.ROOT, size, units[unit])
}
