/*
 * Language choices for the app: SYSTEM alongside fixed Chinese and English.
 */
package com.zalmerex.vpn.data

enum class AppLanguage {
    SYSTEM,
    CHINESE,
    ENGLISH
}
