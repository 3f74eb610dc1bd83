/*
 * Callable that forwards each invocation to the model's auth-requirements retry.
 */
package com.zalmerex.vpn.ui

internal class AuthCardRetryAuthRequirements(
        private val model: AppModel,
) : () -> Unit {
        override fun invoke() {
                model.retryAuthRequirements()
        }
}
