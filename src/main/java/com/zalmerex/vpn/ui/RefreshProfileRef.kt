/*
 * A callable object that forwards each call to the model's refreshProfile.
 */
package com.zalmerex.vpn.ui

private class RefreshProfileRef(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.refreshProfile()
}
