/*
 * Callable that forwards each invocation to the model's service refresh.
 */
package com.zalmerex.vpn.ui

internal class AuthCardRefreshServiceFirst(
        private val model: AppModel,
    ) : () -> Unit {
        override fun invoke() {
                model.refreshService()
        }
}
