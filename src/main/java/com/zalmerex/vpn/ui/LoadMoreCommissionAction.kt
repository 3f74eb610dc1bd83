/*
 * Adapts the model's next-page commission loading into a plain callback, one call per invocation.
 */
package com.zalmerex.vpn.ui

private class LoadMoreCommissionAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.loadMoreCommission()
    }
}
