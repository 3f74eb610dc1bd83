/*
 * Reloads checkout data: the open-order list when no order number is held, otherwise that one
 * order.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession

internal suspend fun CheckoutFlow.refreshCurrent(
    current: CheckoutView,
    session: AccountSession,
) {
    val number = current.orderNumber
    if (number == null) {
        session.refreshOpenOrders()
    } else {
        session.readOrder(number)
    }
}
