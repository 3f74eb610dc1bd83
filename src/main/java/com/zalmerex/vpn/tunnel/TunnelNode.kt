/*
 * Describes one node; NodeRegion derives flag and displayName when the node is constructed.
 */
package com.zalmerex.vpn.tunnel

data class TunnelNode(
    val id: String,
    val name: String,
    val protocol: String,
    val tags: List<String>
) {
    val flag = NodeRegion.code(name, tags)
    val displayName = NodeRegion.displayName(name)
}
