/*
 * Typed JSONObject lookups that return null when a key is missing or has the wrong type; integer
 * also parses trimmed numeric strings.
 */
package com.zalmerex.vpn.data

import org.json.JSONObject

internal fun JSONObject.string(key: String) = opt(key) as? String
internal fun JSONObject.integer(key: String): Long? = when (val value = opt(key)) {
    is Int -> value.toLong()
    is Long -> value
    is String -> value.trim().toLongOrNull()
    else -> null
}

internal fun JSONObject.flag(key: String) = opt(key) as? Boolean
