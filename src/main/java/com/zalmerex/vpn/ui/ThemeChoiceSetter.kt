/*
 * A function object that passes each chosen theme to the model's setTheme.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.ThemeChoice

private class ThemeChoiceSetter(private val model: AppModel) : (ThemeChoice) -> Unit {
    override fun invoke(theme: ThemeChoice) = model.setTheme(theme)
}
