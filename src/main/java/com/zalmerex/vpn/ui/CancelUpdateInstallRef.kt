/*
 * A callable object that forwards each call to the model's cancelUpdateInstall.
 */
package com.zalmerex.vpn.ui

private class CancelUpdateInstallRef(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.cancelUpdateInstall()
}
