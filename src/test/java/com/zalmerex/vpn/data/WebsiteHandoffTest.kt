/*
 * Tests both steps of the website handoff. websiteHandoffProof takes the verify token out of an
 * HTTPS quick-login link, and exchangeWebsiteHandoff posts that proof to the site and turns the
 * ticket in its reply into an app-login address. Website is a connection with a fixed status,
 * content type and body that records what is written to it. exchange passes one to
 * exchangeWebsiteHandoff through its connection factory and returns both the result and the
 * connection, so tests can check the URL used and the posted body.
 */
package com.zalmerex.vpn.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WebsiteHandoffTest {
    private val authorization = "Bearer-session-token-0123456789"
    private val token = "Verify_token-0123456789abcdef"

    @Test
    fun theProofIsTheVerifyTokenOfAnHttpsQuickLoginLink() {
        // The token must sit in the fragment route /login, either alone or followed by
        // redirect=dashboard.
        assertEquals(token, websiteHandoffProof("https://site.example/#/login?verify=$token", authorization))
        assertEquals(token, websiteHandoffProof("https://site.example:8443/app/#/login?verify=$token&redirect=dashboard", authorization))
        // Refused: non-string input, http, user info, a query before the fragment, a login path
        // outside the fragment, another redirect, another route, tokens of 15 and 129 characters,
        // . and + in the token, and a token that contains the authorization value.
        listOf(
            null,
            JSONObject().put("url", "https://site.example/#/login?verify=$token"),
            "http://site.example/#/login?verify=$token",
            "https://user@site.example/#/login?verify=$token",
            "https://site.example/?next=1#/login?verify=$token",
            "https://site.example/login?verify=$token",
            "https://site.example/#/login?verify=$token&redirect=billing",
            "https://site.example/#/register?verify=$token",
            "https://site.example/#/login?verify=${"a".repeat(15)}",
            "https://site.example/#/login?verify=${"a".repeat(129)}",
            "https://site.example/#/login?verify=Verify.token+0123456789",
            "https://site.example/#/login?verify=x${authorization}x",
        ).forEach { assertNull(it.toString(), websiteHandoffProof(it, authorization)) }
    }

    /** The website's answer to the handoff, as its connection would give it. */
    private class Website(url: URL, private val status: Int, private val type: String, private val body: String) :
        HttpsURLConnection(url) {
        /**
         * Collects the request body that exchangeWebsiteHandoff writes.
         */
        val sent = ByteArrayOutputStream()
        override fun getResponseCode() = status
        override fun getContentType() = type
        override fun getOutputStream() = sent
        override fun getInputStream() = ByteArrayInputStream(body.encodeToByteArray())
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        /**
         * Fixed values for members that HttpsURLConnection leaves abstract.
         */
        override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
        override fun getLocalCertificates() = null
        override fun getServerCertificates() = emptyArray<java.security.cert.Certificate>()
    }

    private fun exchange(
        status: Int = 200, type: String = "application/json; charset=utf-8", body: String, proof: String = token,
    ): Pair<String?, Website?> {
        var website: Website? = null
        // The factory receives the URL to open and records the connection it returns, so the test
        // can inspect it afterwards.
        val handoff = exchangeWebsiteHandoff(URI("https://site.example:8443/portal"), proof, authorization, "test") {
            Website(it, status, type, body).also { website = it }
        }
        return handoff to website
    }

    private fun ticket(value: String) = JSONObject().put("ticket", value).toString()

    @Test
    fun aWellFormedTicketFromTheWebsiteBecomesItsAppLoginAddress() {
        // 21 + 2 + 20 gives a 43-character ticket; 42 and 44 characters are both refused.
        val ticket = "T".repeat(21) + "_-" + "0123456789abcdefghij"
        val (handoff, website) = exchange(body = ticket(ticket))
        // The address keeps the scheme, host and port, drops the /portal path, and carries the
        // ticket in the fragment.
        assertEquals("https://site.example:8443/#app-login/$ticket", handoff)
        // The proof is posted to /api/mobileHandoff on the same origin, not under /portal.
        assertEquals("https://site.example:8443/api/mobileHandoff", website!!.url.toString())
        assertEquals(token, JSONObject(website.sent.toString()).getString("proof"))
        // Also refused: a leading +, a ticket built from the authorization value, a non-string
        // ticket, a missing ticket, and a body that is not JSON.
        listOf(
            ticket(ticket.drop(1)), ticket(ticket + "a"), ticket(ticket.replaceFirst('T', '+')),
            ticket(authorization.padEnd(43, 'z')), JSONObject().put("ticket", 7).toString(), "{}", "not json",
        ).forEach { assertNull(it, exchange(body = it).first) }
        // A proof equal to the returned ticket makes the exchange fail.
        assertNull(exchange(body = ticket(ticket), proof = ticket).first)
        // A 400 status or an HTML content type also gives no address, even with a valid ticket.
        assertNull(exchange(status = 400, body = ticket(ticket)).first)
        assertNull(exchange(type = "text/html", body = ticket(ticket)).first)
    }
}
