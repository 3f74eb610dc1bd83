/*
 * A callable object that forwards each call to the model's openNodes.
 */
package com.zalmerex.vpn.ui

private class OpenNodesRef(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.openNodes()
}
