/*
 * Persists user choices in a private SharedPreferences file and stores each enum by its name.
 * Reads return a default when no name was stored or the stored name is unknown.
 */
package com.zalmerex.vpn.data

import android.content.Context

class LocalSettings(context: Context) {
    private val preferences = context.getSharedPreferences("vpn-preferences", Context.MODE_PRIVATE)

    var selectedNodeId: String?
        get() = preferences.getString("selected_node", null)
        set(value) = preferences.edit().putString("selected_node", value).apply()

    var routeMode: RouteMode
        get() = readValue("route_mode", RouteMode.RULE)
        set(value) = setValue("route_mode", value)

    var theme: ThemeChoice
        get() = readValue("theme", ThemeChoice.MINT)
        set(value) = setValue("theme", value)

    var darkMode: DarkMode
        get() = readValue("dark_mode", DarkMode.SYSTEM)
        set(value) = setValue("dark_mode", value)

    var language: AppLanguage
        get() = readValue("language", AppLanguage.SYSTEM)
        set(value) = setValue("language", value)

    private inline fun <reified T : Enum<T>> readValue(
        key: String,
        fallback: T,
    ): T = enumValues<T>().firstOrNull { it.name == preferences.getString(key, null) } ?: fallback

    private fun setValue(
        key: String,
        value: Enum<*>,
    ) {
        preferences.edit().putString(key, value.name).apply()
    }
}
