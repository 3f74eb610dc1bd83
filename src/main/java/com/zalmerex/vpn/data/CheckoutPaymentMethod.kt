/*
 * A payment method whose fixed fee in cents and percentage fee combine into a fee estimate.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal
import java.math.RoundingMode

data class CheckoutPaymentMethod(
    val id: Int,
    val name: String,
    val fixedFeeCents: Long,
    val percentageFee: BigDecimal
) {
    fun estimatedFeeCents(amountDueCents: Long): BigDecimal {
        require(amountDueCents >= 0)
        if (amountDueCents == 0L) return BigDecimal.ZERO
        // percentageFee is a percent: 1000 cents at 2.5 gives 25.000, plus a fixed fee of 30 gives
        // 55; negative totals clamp to zero.
        val percentage = BigDecimal.valueOf(amountDueCents)
            .multiply(percentageFee)
            .movePointLeft(2)
        return (percentage + BigDecimal.valueOf(fixedFeeCents))
            .setScale(0, RoundingMode.HALF_UP)
            .max(BigDecimal.ZERO)
    }
}
