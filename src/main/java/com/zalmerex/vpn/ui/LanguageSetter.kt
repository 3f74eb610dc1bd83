/*
 * A function object that passes each chosen language to the model's setLanguage.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AppLanguage

private class LanguageSetter(private val model: AppModel) : (AppLanguage) -> Unit {
    override fun invoke(language: AppLanguage) = model.setLanguage(language)
}
