/*
 * Pins down the Crisp address checks. crispChatAddress takes only the https embed URL with a full
 * website_id and no other query, fragment, user or port, and hands back a rebuilt canonical URI.
 * isCrispOrigin takes only https on go.crisp.chat at the default port.
 */
package com.zalmerex.vpn.ui

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrispAddressTest {
    private val id = "c65493ad-ca93-4218-a6d3-8e3fa3c27fc0"
    private val canonical = "https://go.crisp.chat/chat/embed/?website_id=$id"

    @Test
    fun onlyTheCanonicalEmbedAddressIsLoadedAndItIsRebuilt() {
        assertEquals(canonical, crispChatAddress(canonical)?.toASCIIString())
        // Upper-case scheme and host and an explicit :443 still pass and come back lower-case
        // without the port, so the address is rebuilt, not echoed.
        assertEquals(canonical, crispChatAddress("HTTPS://Go.Crisp.Chat:443/chat/embed/?website_id=$id")?.toASCIIString())
        // Each rejected input differs from the canonical one in a single part: null, scheme, user
        // info, port, host suffix, the slash before the query, fragment, an extra parameter on
        // either side, a truncated id, or no scheme.
        listOf(
            null,
            "http://go.crisp.chat/chat/embed/?website_id=$id",
            "https://user@go.crisp.chat/chat/embed/?website_id=$id",
            "https://go.crisp.chat:8443/chat/embed/?website_id=$id",
            "https://go.crisp.chat.example.com/chat/embed/?website_id=$id",
            "https://go.crisp.chat/chat/embed?website_id=$id",
            "https://go.crisp.chat/chat/embed/?website_id=$id#top",
            "https://go.crisp.chat/chat/embed/?website_id=$id&locale=en",
            "https://go.crisp.chat/chat/embed/?locale=en&website_id=$id",
            "https://go.crisp.chat/chat/embed/?website_id=c65493ad-ca93-4218-a6d3",
            "//go.crisp.chat/chat/embed/?website_id=$id",
        ).forEach { assertNull(it, crispChatAddress(it)) }
    }

    @Test
    fun aCrispOriginIsHttpsOnGoCrispChatAtTheDefaultPort() {
        listOf("https://go.crisp.chat/", "https://GO.CRISP.CHAT:443/chat/embed/").forEach { assertTrue(it, isCrispOrigin(URI(it))) }
        // evilgo.crisp.chat ends in the right name, so a check on the host's ending alone would
        // accept it; the exact host must match.
        listOf(
            "http://go.crisp.chat/", "https://go.crisp.chat:8443/", "https://a@go.crisp.chat/",
            "https://crisp.chat/", "https://evilgo.crisp.chat/", "https://go.crisp.chat.example.com/",
        ).forEach { assertFalse(it, isCrispOrigin(URI(it))) }
    }
}
