/*
 * Lets checkout code pass on a failed call with its session; the Boolean comes straight from
 * handleExpired.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession

/** Checkout callback that forwards an expired-session failure to [AppModel.handleExpired]. */
class AppModelCheckoutExpiry(private val model: AppModel) : (Exception, AccountSession) -> Boolean {

    override fun invoke(exception: Exception, session: AccountSession): Boolean =
        model.handleExpired(exception, session)
}
