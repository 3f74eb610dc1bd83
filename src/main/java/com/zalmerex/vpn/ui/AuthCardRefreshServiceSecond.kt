/*
 * A second callable with identical behavior that refreshes the model's service when invoked.
 */
package com.zalmerex.vpn.ui

internal class AuthCardRefreshServiceSecond(
        private val model: AppModel,
    ) : () -> Unit {
        override fun invoke() {
                model.refreshService()
        }
}
