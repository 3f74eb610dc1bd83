/*
 * Adapts the model's order-change handler into a plain function value for checkout code.
 */
package com.zalmerex.vpn.ui

/** Checkout callback that forwards order changes to [AppModel.checkoutOrderChanged]. */
class AppModelCheckoutOrderChanged(private val model: AppModel) : (Boolean) -> Unit {

    override fun invoke(changed: Boolean) =
        model.checkoutOrderChanged(changed)
}
