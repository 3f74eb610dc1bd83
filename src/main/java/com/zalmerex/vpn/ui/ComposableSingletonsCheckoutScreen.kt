/*
 * Keeps the title and body of a pending-order confirmation as reused composable lambdas; the body
 * warns that listed pending orders get canceled and a new order created.
 */
package com.zalmerex.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text

object `ComposableSingletons$CheckoutScreenKt` {

    internal val `lambda$297252995`: @Composable () -> Unit = {
        Text(text = tr("取消待支付订单？", "Cancel pending orders?"))
    }

    internal val `lambda$_596681916`: @Composable () -> Unit = {
        Text(
            text = tr(
                "将取消上面列出的待支付订单，并创建所选套餐的新订单。",
                "The pending orders listed above will be canceled and a new order for the selected plan will be created."
            )
        )
    }
}
