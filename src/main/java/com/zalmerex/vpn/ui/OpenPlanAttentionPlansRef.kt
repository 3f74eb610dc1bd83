/*
 * A callable object that forwards each call to the model's openPlanAttentionPlans.
 */
package com.zalmerex.vpn.ui

private class OpenPlanAttentionPlansRef(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.openPlanAttentionPlans()
}
