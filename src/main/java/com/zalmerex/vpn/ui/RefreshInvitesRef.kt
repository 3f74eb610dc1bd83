/*
 * A callable object that forwards each call to the model's refreshInvites.
 */
package com.zalmerex.vpn.ui

private class RefreshInvitesRef(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refreshInvites()
}
