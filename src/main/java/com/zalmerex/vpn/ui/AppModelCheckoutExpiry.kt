/*
 * Lets checkout code pass on a failed call with its session; the Boolean comes straight from
 * handleExpiredSession.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession

/** Checkout callback that forwards an expired-session failure to [AppModel.handleExpiredSession]. */
class AppModelCheckoutExpiry(private val model: AppModel) : (Exception, AccountSession) -> Boolean {

    override fun invoke(exception: Exception, session: AccountSession): Boolean =
        model.handleExpiredSession(exception, session)
}
