/*
 * Exercises AccountRepository and EncryptedGateway end to end against AccountService, which is
 * started before each test. The first test loads the service configuration three times: live, then
 * from the snapshot in SecureRecords once the service is closed, then after one character of that
 * snapshot's sealed ciphertext is changed. It expects CURRENT, then CACHED, then
 * CONFIG_UNAVAILABLE. The second test wraps the gateway's HTTPS connection so that the reply's ts
 * field changes in transit, and expects UNTRUSTED_RESPONSE. The third registers with the code the
 * service mailed, pays an order by setting its status inside the service, and then reads the plan
 * and tunnel profile.
 */
package com.zalmerex.vpn.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalmerex.stubs.AccountService
import com.zalmerex.vpn.tunnel.TunnelProfile
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    @Before
    fun startService() = AccountService.start()

    @Test
    fun theCachedConfigurationServesWhileTheEndpointIsDownAndATamperedOneIsRefused() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(ServiceAvailability.CURRENT, AccountRepository(app).loadServiceConfiguration())
        // Closing the service sends the next load to the cached snapshot. The finally block starts
        // the service again even when an assertion fails, so it is running afterwards.
        AccountService.close()
        try {
            assertEquals(ServiceAvailability.CACHED, AccountRepository(app).loadServiceConfiguration())
            val records = SecureRecords(app)
            val snapshot = JSONObject(records.read(AccountRepository.SNAPSHOT)!!.decodeToString())
            val envelope = JSONObject(GatewayCrypto.decode(snapshot.getString("envelope")).decodeToString())
            val sealed = envelope.getString("ciphertext")
            // The first character becomes A, or B when it already is A, so the ciphertext changes
            // in every case while its length stays the same.
            envelope.put("ciphertext", (if (sealed[0] == 'A') "B" else "A") + sealed.drop(1))
            // The edited envelope is encoded back the same way the snapshot stores it, so only the
            // ciphertext differs from what was saved.
            snapshot.put("envelope", GatewayCrypto.encode(envelope.toString().encodeToByteArray()))
            records.write(AccountRepository.SNAPSHOT, snapshot.toString().encodeToByteArray())
            val refused = runCatching { AccountRepository(app).loadServiceConfiguration() }.exceptionOrNull()
            assertEquals(ServiceProblem.CONFIG_UNAVAILABLE, (refused as ServiceException).problem)
        } finally {
            AccountService.start()
        }
    }

    @Test
    fun aGatewayReplyChangedOnTheWayIsRefused() {
        // The gateway has a single endpoint, the service origin. Its connection factory ignores
        // its second argument and wraps the real HTTPS connection in ChangedReply, so requests
        // reach the service unchanged.
        val gateway = EncryptedGateway(listOf(URI(AccountService.origin)), AccountService.SITE_KEY, "test") { uri, _ ->
            ChangedReply(uri.toURL().openConnection() as HttpsURLConnection)
        }
        val refused = runCatching { gateway.request("guest/comm/config", "GET", JSONObject(), null) }.exceptionOrNull()
        assertEquals(ServiceProblem.UNTRUSTED_RESPONSE, (refused as ServiceException).problem)
    }

    /** A man in the middle: passes the request on, and moves the reply's timestamp on by a second. */
    private class ChangedReply(private val real: HttpsURLConnection) : HttpsURLConnection(real.url) {
        override fun setRequestMethod(method: String) = real.setRequestMethod(method)
        override fun setRequestProperty(key: String, value: String?) = real.setRequestProperty(key, value)
        /**
         * The caller sets doOutput on the wrapper, not on the real connection. HttpURLConnection
         * refuses to hand out an output stream while doOutput is false, so it is set on the real
         * one here.
         */
        override fun getOutputStream(): OutputStream = real.apply { doOutput = true }.outputStream
        override fun getResponseCode() = real.responseCode
        /**
         * The whole body is read as JSON and ts is replaced by its value plus one, still as a
         * string; "100" becomes "101". Every other field stays as sent.
         */
        override fun getInputStream(): InputStream = JSONObject(real.inputStream.readBytes().decodeToString())
            .let { it.put("ts", (it.getString("ts").toLong() + 1).toString()) }.toString().byteInputStream()
        override fun getErrorStream(): InputStream? = real.errorStream
        override fun connect() = real.connect()
        override fun disconnect() = real.disconnect()
        /**
         * These members are abstract in HttpsURLConnection; the certificate and cipher suite calls
         * are passed on to the real connection.
         */
        override fun usingProxy() = false
        override fun getCipherSuite(): String = real.cipherSuite
        override fun getLocalCertificates() = real.localCertificates
        override fun getServerCertificates() = real.serverCertificates
    }

    @Test
    fun aPaidOrderGivesThePlanAndItsProfile() = runBlocking {
        val repository = AccountRepository(ApplicationProvider.getApplicationContext())
        val email = "buyer@example.com"
        repository.sendEmailCode(email)
        val session = repository.register(email, "buyer secret", AccountService.inbox(email).last(), null)
        // A newly registered account has no plan until an order is paid.
        assertEquals(SubscriptionAccess.NO_PLAN, repository.fetchAccount(session).accessAt())
        val order = CheckoutRepository(repository).createOrder(session, 1, "month_price")
        // Setting status 3 in the service's order list marks the order as paid;
        // CheckoutRepositoryTest maps code 3 to COMPLETED.
        AccountService.orders.first { it.tradeNo == order }.status = 3
        assertEquals(SubscriptionAccess.ACTIVE, repository.fetchAccount(session).accessAt())
        val profile = repository.fetchProfile(session)
        // Names are compared in profile order, after the profile's hidden node ids are removed.
        val nodes = TunnelProfile.parse(profile.yaml, profile.hiddenNodeIds).nodes.map { it.name }
        assertEquals(listOf("🇭🇰 Hong Kong 01", "🇯🇵 Tokyo 01", "🇺🇸 Los Angeles 01", "🇸🇬 Singapore 01"), nodes)
    }
}
