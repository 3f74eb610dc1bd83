/*
 * A function object that passes each dark-mode choice to the model's setDark.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.DarkMode

private class DarkModeSetter(private val model: AppModel) : (DarkMode) -> Unit {
    override fun invoke(mode: DarkMode) = model.setDark(mode)
}
