package com.zalmerex.vpn.data

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutRepositoryTest {
    private val token = "session-token-0123456789"
    private val session = AccountSession("a@example.com", "Bearer $token", "https://api.example")

    /**
     * The four request arguments are ignored, so every request made by the call receives the same
     * reply.
     */
    private fun <T> answering(reply: Any?, call: suspend CheckoutRepository.() -> T): T =
        runBlocking { CheckoutRepository({ _, _, _, _ -> reply }, { "https://www.example" }).call() }

    private fun checkout(reply: Any?) = answering(reply) { checkout(session, "T1", 2) }

    @Test
    fun paymentFeeIsThePercentOfTheDuePlusTheFixedFee() {
        val methods = answering(JSONArray("""[{"id":1,"name":"Alipay"},{"id":2,"name":"Card","handling_fee_fixed":30,"handling_fee_percent":"2.9"}]""")) {
            paymentMethods(session)
        }
        // Alipay has no fees, so its fee is 0. For Card, 2.9% of 15000 is 435, and the fixed 30
        // brings it to 465.
        assertEquals(listOf(BigDecimal.ZERO, BigDecimal(465)), methods.map { it.estimatedFeeCents(15000) })
        // Nothing due costs no fee; half a cent rounds up; a negative estimate gives none.
        assertEquals(BigDecimal.ZERO, methods[1].estimatedFeeCents(0))
        // 0.5% of 100 is 0.5 cents, which rounds up to 1.
        assertEquals(BigDecimal.ONE, CheckoutPaymentMethod(3, "Bank", 0, BigDecimal("0.5")).estimatedFeeCents(100))
        // -5% of 100 gives -5, which is raised to 0.
        assertEquals(BigDecimal.ZERO, CheckoutPaymentMethod(4, "Promo", 0, BigDecimal("-5")).estimatedFeeCents(100))
    }

    @Test
    fun checkoutGivesABrowserLinkOrAnAwaitedStatus() {
        // Type 1 data is a path joined to the site origin, and type 0 data is an absolute link
        // used as it is. Type -1 and a bare true both mean the result must be awaited.
        assertEquals(CheckoutResult.Browser("https://www.example/pay/T1"), checkout(JSONObject("""{"type":1,"data":"/pay/T1"}""")))
        assertEquals(CheckoutResult.Browser("https://pay.example/T1"), checkout(JSONObject("""{"type":0,"data":"https://pay.example/T1"}""")))
        assertEquals(CheckoutResult.AwaitingStatus, checkout(JSONObject("""{"type":-1,"data":true}""")))
        assertEquals(CheckoutResult.AwaitingStatus, checkout(true))
    }

    @Test
    fun checkoutRefusesLinksThatExposeTheTokenOrLeaveHttps() {
        // The token is refused both raw and percent-encoded, with each - written as %2D. A plain
        // http link and an unknown type 2 are refused as well.
        listOf(
            JSONObject().put("type", 0).put("data", "https://pay.example/T1?auth=$token"),
            JSONObject().put("type", 0).put("data", "https://pay.example/T1?auth=${token.replace("-", "%2D")}"),
            JSONObject().put("type", 0).put("data", "http://pay.example/T1"),
            JSONObject().put("type", 2).put("data", false),
        ).forEach { reply ->
            assertThrows(reply.toString(), UnsupportedCheckoutException::class.java) { checkout(reply) }
        }
    }

    @Test
    fun orderStatusCodesMapToStatesAndOnlyOpenOrdersAreListed() {
        // 9 is not a known code and maps to UNKNOWN.
        val codes = listOf(0, 1, 2, 3, 4, 9)
        assertEquals(
            listOf(
                CheckoutOrderStatus.PENDING, CheckoutOrderStatus.PROCESSING, CheckoutOrderStatus.CANCELLED,
                CheckoutOrderStatus.COMPLETED, CheckoutOrderStatus.DISCOUNTED, CheckoutOrderStatus.UNKNOWN,
            ),
            codes.map { code -> answering(code) { orderStatus(session, "T1") } },
        )
        val rows = JSONArray(codes.map { JSONObject().put("trade_no", "T$it").put("total_amount", 100).put("status", it) })
        // Of the six rows, only status 0 (pending) and 1 (processing) count as open, and they keep
        // their row order.
        assertEquals(listOf("T0", "T1"), answering(rows) { openOrders(session) }.map { it.orderNumber })
    }
}
