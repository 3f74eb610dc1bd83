/*
 * Holds a subscription's YAML with display toggles, hidden node ids and server replacements;
 * printing never reveals them.
 */
package com.zalmerex.vpn.data

data class SubscriptionProfile(
    val yaml: String,
    val showsShadowsocks: Boolean = true,
    val showsAutoSelect: Boolean = true,
    val showsFallback: Boolean = true,
    val hiddenNodeIds: Set<String> = emptySet(),
    val serverReplacements: Map<String, String> = emptyMap(),
) {
    /**
     * Overrides the generated toString, so no field appears in output.
     */
    override fun toString(): String = "SubscriptionProfile(redacted)"
}
