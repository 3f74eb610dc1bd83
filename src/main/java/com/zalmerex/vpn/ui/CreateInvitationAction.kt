/*
 * Wraps the model's invitation creation as a no-argument callback for UI handlers.
 */
package com.zalmerex.vpn.ui

private class CreateInvitationAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.createInvitation()
    }
}
