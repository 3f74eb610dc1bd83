/*
 * Wraps a prompted version; matching uses isNewer in both directions, not string equality.
 */
package com.zalmerex.vpn.ui

/**
 * Prompt for an advertised version; another version matches it when neither
 * one is newer than the other.
 */
data class UpdatePrompt(val version: String) {
    fun matches(version: String): Boolean =
        !isNewer(version, this.version) && !isNewer(this.version, version)
}
