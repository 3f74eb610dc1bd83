/*
 * Signals a rejected profile; noNodes chooses between the no-nodes and invalid-profile messages.
 */
package com.zalmerex.vpn.tunnel

class TunnelProfileException(val noNodes: Boolean = false) :
    IllegalArgumentException(if (noNodes) "No eligible subscription nodes" else "Invalid subscription profile")
