/*
 * Builds a tunnel profile by parsing the subscription's YAML with its hidden nodes, Shadowsocks
 * setting and server replacements.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.SubscriptionProfile
import com.zalmerex.vpn.tunnel.TunnelProfile

internal fun parseSubscriptionProfile(config: SubscriptionProfile): TunnelProfile =
    TunnelProfile.parse(
        config.yaml,
        hiddenNodeIds = config.hiddenNodeIds,
        showsShadowsocks = config.showsShadowsocks,
        replacements = config.serverReplacements,
    )
