/*
 * Parses a decimal amount with at most two fraction digits into positive cents: "12.5" gives 1250
 * and ".05" gives 5, while "0", "1.234" or overlong input yield null.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal

private val commissionAmount = Regex("""(?:[0-9]+(?:\.[0-9]{1,2})?|\.[0-9]{1,2})""")

internal fun parseCommissionAmountCents(raw: String): Long? {
    val value = raw.trim()
    if (
        value.length <= 32 &&
        commissionAmount.matches(value)
    ) {
        return runCatching {
            BigDecimal(value)
                .movePointRight(2)
                .longValueExact()
        }.getOrNull()
            ?.takeIf { it > 0L }
    }
    return null
}
