/*
 * Callable that asks the model to dismiss the auth-code-sent dialog when invoked.
 */
package com.zalmerex.vpn.ui

internal class AuthScreenDismissAuthCodeSentDialog(
        private val model: AppModel,
    ) : () -> Unit {
        override fun invoke() {
                model.dismissAuthCodeSentDialog()
        }
    }
