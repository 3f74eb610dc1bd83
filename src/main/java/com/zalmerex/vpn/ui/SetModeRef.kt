/*
 * A callable object that passes the chosen RouteMode to the model's setMode.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.RouteMode

private class SetModeRef(private val model: AppModel) : (RouteMode) -> Unit {
    override fun invoke(mode: RouteMode) = model.setMode(mode)
}
