/*
 * Tests InviteRepository against a request function that records every call in sent and answers by
 * method and path from mutable fields. Each test can therefore change the balance, currency,
 * withdrawal methods, closed flag or details page between calls. A transfer or withdrawal must
 * read the stats and config again and throw CommissionChangedException, sending no POST, when the
 * balance, currency or method no longer match what the caller was shown. posts picks out the write
 * calls, and refusal returns whatever a suspend block threw, or null.
 */
package com.zalmerex.vpn.data

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InviteRepositoryTest {
    private val session = AccountSession("a@b.co", "Bearer token", "https://localhost:28443")
    /**
     * Served as index 3 (available) of the stat array.
     */
    private var available: Any = 1500
    private var currency = "CNY"
    private var methods = JSONArray().put("Alipay")
    /**
     * Served as withdraw_close; 1 closes withdrawals.
     */
    private var closed = 0
    private var page: Any = JSONArray()
    private val sent = mutableListOf<Pair<String, JSONObject>>()

    /** The service as the repository reads it: stat is [invited, earned, pending, available, rate]. */
    private val repository = InviteRepository { path, method, _, parameters ->
        sent += "$method $path" to parameters
        // Any request not listed below, including each POST, is answered with true.
        when ("$method $path") {
            "GET invites" -> JSONObject().put("codes", JSONArray()).put("stat", JSONArray().put(1).put(1500).put(0).put(available).put(10))
            "GET user/comm/config" -> JSONObject().put("withdraw_methods", methods).put("withdraw_close", closed).put("currency", currency)
            "GET user/invite/details" -> page
            else -> true
        }
    }

    private fun posts() = sent.filter { it.first.startsWith("POST") }

    private fun refusal(work: suspend () -> Unit) = runCatching { runBlocking { work() } }.exceptionOrNull()

    @Test
    fun amountsBecomePositiveCentsWithAtMostTwoDecimals() {
        // "12.5" gives 1250 and ".05" gives 5. Surrounding spaces and leading zeros are accepted.
        mapOf("12.5" to 1250L, ".05" to 5L, " 3 " to 300L, "00.10" to 10L).forEach { (raw, cents) ->
            assertEquals(raw, cents, parseCommissionAmountCents(raw))
        }
        // Refused: empty text, zero, three decimals, a trailing dot, a sign, an exponent, a comma,
        // and values like twenty nines that are too large for a Long count of cents.
        listOf("", "0", "0.00", "1.234", "1.", "-1", "1e3", "1,5", "9".repeat(20), "1".repeat(33)).forEach {
            assertNull(it, parseCommissionAmountCents(it))
        }
    }

    @Test
    fun transferIsPostedOnlyWhileBalanceAndCurrencyAreAsShown() {
        // 1501 is more than the shown 1500, so it is refused before any request is sent.
        assertTrue(refusal { repository.transfer(session, 1501, BigDecimal(1500), "CNY") } is IllegalArgumentException)
        assertTrue(sent.isEmpty())
        available = 1400
        // The stats now report 1400 while the caller was shown 1500.
        assertTrue(refusal { repository.transfer(session, 500, BigDecimal(1500), "CNY") } is CommissionChangedException)
        available = 1500
        currency = "USD"
        assertTrue(refusal { repository.transfer(session, 500, BigDecimal(1500), "CNY") } is CommissionChangedException)
        assertTrue(posts().isEmpty())
        // "1500.00" matches an available 1500, so the balance is compared by value, not by scale.
        // The currency now matches the served USD.
        runBlocking { repository.transfer(session, 500, BigDecimal("1500.00"), "USD") }
        assertEquals(500L, posts().single { it.first == "POST user/transfer" }.second.getLong("transfer_amount"))
    }

    @Test
    fun withdrawalIsPostedOnlyWhileTheMethodIsOfferedAndTheBalanceIsAsShown() {
        available = -5
        // A negative shown balance is refused outright. A shown 5 against an available -5 counts
        // as a change.
        assertTrue(refusal { repository.withdraw(session, "Alipay", "me", BigDecimal(-5), "CNY") } is IllegalArgumentException)
        assertTrue(refusal { repository.withdraw(session, "Alipay", "me", BigDecimal(5), "CNY") } is CommissionChangedException)
        available = 1500
        closed = 1
        assertTrue(refusal { repository.withdraw(session, "Alipay", "me", BigDecimal(1500), "CNY") } is CommissionChangedException)
        closed = 0
        // USDT is not among the served withdrawal methods.
        assertTrue(refusal { repository.withdraw(session, "USDT", "me", BigDecimal(1500), "CNY") } is CommissionChangedException)
        assertTrue(posts().isEmpty())
        // The account text is trimmed before it is posted.
        runBlocking { repository.withdraw(session, "Alipay", "  alipay@b.co ", BigDecimal(1500), "CNY") }
        val post = posts().single().second
        assertEquals("Alipay" to "alipay@b.co", post.getString("withdraw_method") to post.getString("withdraw_account"))
    }

    @Test
    fun commissionPagesAskForTenAndReportMoreOnlyWhenFull() = runBlocking {
        // Page 0 is refused before any request is sent.
        assertTrue(refusal { repository.details(session, 0) } is IllegalArgumentException)
        assertTrue(sent.isEmpty())
        fun record(id: Int) = JSONObject().put("id", id).put("trade_no", "T$id").put("order_amount", "15.00").put("get_amount", 150)
        page = JSONObject().put("data", JSONArray((1..10).map(::record)))
        val full = repository.details(session, 2)
        // Page 2 is requested as current=2 with page_size=10.
        assertEquals(2 to 10, sent.last().second.let { it.getInt("current") to it.getInt("page_size") })
        assertTrue(full.hasMore)
        // Both amounts are kept as the service gives them, with no scaling: "15.00" and 150.
        assertEquals(BigDecimal("15.00") to BigDecimal(150), full.records.first().let { it.orderAmountCents to it.commissionAmountCents })
        // A bare array is accepted as a page, as well as a data field. Three rows is fewer than
        // ten, so there are no more pages.
        page = JSONArray((11..13).map(::record))
        assertFalse(repository.details(session, 3).hasMore)
        // A record with id 0 makes the whole page INVALID_DATA.
        page = JSONArray().put(record(14).put("id", 0))
        assertEquals(ServiceProblem.INVALID_DATA, (refusal { repository.details(session, 4) } as ServiceException).problem)
    }
}
