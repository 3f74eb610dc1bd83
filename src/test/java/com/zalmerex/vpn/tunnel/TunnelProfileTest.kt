/*
 * Tests TunnelProfile.parse and the core configuration it writes for one node. The profile has
 * five proxies: one is hidden, one has an out-of-range port, and three have server replacements.
 * config renders a node in RULE mode with no extra entries and parses the YAML back into a map.
 * The tests cover the visible node list, rule filtering and target mapping, and how a replaced
 * server keeps its original host for TLS and transport headers, beside a copy that points at the
 * original server.
 */
package com.zalmerex.vpn.tunnel

import com.zalmerex.vpn.data.RouteMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.yaml.snakeyaml.Yaml

class TunnelProfileTest {
    private val cdn = "edge-0123456789-0123456789.cdn-0123456789-0123456789.example.net"
    private val profile = TunnelProfile.parse(
        """
        proxies:
          - {name: "🇯🇵 Tokyo 01", type: trojan, server: jp.example.com, port: 443, password: p}
          - {name: Hidden, type: trojan, server: h.example.com, port: 443, password: p}
          - {name: US, type: vmess, server: us.example.com, port: "8443", uuid: u, tls: true, network: ws}
          - {name: Broken, type: vmess, server: x.example.com, port: 70000, uuid: u}
          - {name: 新加坡 01, type: vless, server: sg.example.com, port: 443, uuid: u, tls: true, network: xhttp}
        proxy-groups:
          - {name: Local, type: select, proxies: [DIRECT]}
        rules:
          - IP-CIDR,203.0.113.0/24,Local,no-resolve
          - DST-PORT,1000-2000/443,REJECT
          - DST-PORT,2000-1000,REJECT
          - IP-CIDR6,2001:db8::/32,Local
          - IP-CIDR,2001:db8::/32,Local
          - IP-CIDR,203.0.113.0,Local
          - DOMAIN-SUFFIX,example.org,Proxy
          - MATCH,Local
        """.trimIndent(),
        hiddenNodeIds = setOf("Hidden"),
        replacements = mapOf("JP.example.com." to "010.0.0.001", "us.example.com" to cdn, "sg.example.com" to cdn),
    )

    @Suppress("UNCHECKED_CAST")
    private fun config(nodeId: String, useOriginal: Boolean = false): Map<String, Any?> =
        Yaml().load<Map<String, Any?>>(profile.configuration(nodeId, RouteMode.RULE, emptyList(), useOriginal).decodeToString())

    @Test
    fun listsVisibleNodesWithRegions() {
        // Hidden is excluded by id, and Broken by its port 70000, leaving three nodes in profile
        // order.
        assertEquals(listOf("🇯🇵 Tokyo 01", "US", "新加坡 01"), profile.nodes.map { it.id })
        assertEquals(listOf("JP", "US", "SG"), profile.nodes.map { it.flag })
        // The display name drops the leading flag emoji, while the id keeps it.
        assertEquals("Tokyo 01", profile.nodes[0].displayName)
        assertNull(profile.coreName("Hidden"))
    }

    @Test
    fun keepsValidRulesAndMapsTargets() {
        // Only the profile's own rules, after the generated fe80::/10 entry, are compared. Local
        // becomes DIRECT and Proxy becomes GLOBAL. The reversed port range, the IPv6 range under
        // IP-CIDR and the IP-CIDR without a prefix are dropped.
        val rules = config("US")["rules"] as List<*>
        assertEquals(
            listOf(
                "IP-CIDR,203.0.113.0/24,DIRECT,no-resolve", "DST-PORT,1000-2000/443,REJECT", "IP-CIDR6,2001:db8::/32,DIRECT",
                "DOMAIN-SUFFIX,example.org,GLOBAL", "MATCH,DIRECT",
            ),
            rules.drop(rules.indexOf("IP-CIDR6,fe80::/10,DIRECT,no-resolve") + 1),
        )
    }

    @Test
    fun replacedServersKeepTheOriginalHostAndACopy() {
        // Proxies are keyed by name, so a node's core entry and its original copy can be looked up
        // separately.
        val proxies = (config("🇯🇵 Tokyo 01")["proxies"] as List<*>).associateBy { (it as Map<*, *>)["name"] }
        val tokyo = proxies[profile.coreName("🇯🇵 Tokyo 01")] as Map<*, *>
        assertEquals("10.0.0.1", tokyo["server"])
        // The trojan node keeps its original host as sni.
        assertEquals("jp.example.com", tokyo["sni"])
        assertEquals("jp.example.com", (proxies[profile.originalName("🇯🇵 Tokyo 01")] as Map<*, *>)["server"])
        val us = proxies[profile.coreName("US")] as Map<*, *>
        assertEquals(cdn, us["server"])
        // The quoted port "8443" is written as an integer.
        assertEquals(8443, us["port"])
        // The vmess node keeps the original host as servername and as the websocket Host header;
        // the vless xhttp node keeps it as servername and the xhttp host.
        assertEquals("us.example.com", us["servername"])
        assertEquals(mapOf("headers" to mapOf("Host" to "us.example.com")), us["ws-opts"])
        val singapore = proxies[profile.coreName("新加坡 01")] as Map<*, *>
        assertEquals("sg.example.com", singapore["servername"])
        assertEquals(mapOf("host" to "sg.example.com"), singapore["xhttp-opts"])
        // Where the replaced server doesn't answer, the tunnel selects the original one.
        val group = (config("US", useOriginal = true)["proxy-groups"] as List<*>).single() as Map<*, *>
        // With useOriginal, the single proxy group selects the original copy by default.
        assertEquals(profile.originalName("US"), group["default-selected"])
    }
}
