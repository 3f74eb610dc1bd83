package com.zalmerex.vpn

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import com.zalmerex.stubs.AccountService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10 account page and J11 plans and checkout, from the start, against the stand-in. */
class PlansTest : AppTest() {
    private fun userOrders(user: AccountService.User) = synchronized(AccountService) { AccountService.orders.filter { it.userId == user.id } }

    /** The page the app last handed to the browser. */
    private fun openedPage(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun accountShowsThePlanAndItsAttentionOpensLargerPlansFirst() {
        val user = signIn()
        givePlan(user)
        synchronized(AccountService) {
            AccountService.traffic += AccountService.Traffic(user.id, System.currentTimeMillis() / 1000, 1L shl 30, 99L shl 30)
        }
        tap("Choose a node")
        tap("Sync")
        tap("Back")
        tap("More")
        tap("My account")
        shows(user.email, "Basic", "Used 100 GB / 100 GB", "Choose a plan")
        assertTrue(texts().any { it.startsWith("Expires ") })
        screen.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).assertCountEquals(1)
        tap("Choose a plan")
        val plans = texts()
        assertTrue(plans.toString(), plans.indexOf("Pro") in 0 until plans.indexOf("Basic"))
    }

    @Test
    fun checkoutPaysInTheBrowserAndAPaidOrderRefreshesThePlan() {
        val user = signIn()
        tap("Plans")
        tap("Buy")
        tap("Yearly")
        tap("Create order")
        val order = userOrders(user).single()
        assertEquals("year_price", order.period)
        tap("Card")
        shows("Pending payment", "¥150.00", "Payment fee", "¥4.65", "¥154.65")
        tap("Continue to payment")
        val page = "https://localhost:28443/pay/${order.tradeNo}"
        assertEquals(page, openedPage())
        shows("Checking payment status…", "Reopen payment page")
        tap("Reopen payment page")
        assertEquals(page, openedPage())
        tap("Refresh payment status")
        shows("Pending payment", "Reopen payment page")
        // Paid, as only a test may; the next poll sees it.
        synchronized(AccountService) { order.status = 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        settle()
        shows("Completed", "Payment confirmed. Updating your plan and routes.")
        // The note goes by before the menu under it is tapped.
        screen.mainClock.advanceTimeBy(10_000)
        tap("Back")
        tap("More")
        tap("My account")
        shows("Basic", "Used 0 B / 100 GB")
    }

    @Test
    fun pendingOrdersAreReplacedOnlyOnConfirmationAndReopenFromOrders() {
        val user = signIn()
        tap("Plans")
        tap("Buy")
        tap("Create order")
        tap("Back")
        tap("Buy")
        shows("Open orders", "Continue payment")
        tap("Cancel pending orders and create a new order")
        tap("Keep orders")
        assertEquals(listOf(0), userOrders(user).map { it.status })
        tap("Cancel pending orders and create a new order")
        tap("Cancel and create")
        val (replaced, created) = userOrders(user)
        assertEquals(listOf(2, 0), listOf(replaced.status, created.status))
        tap("Back")
        tap("More")
        tap("Orders")
        shows("Cancelled", "Pending payment")
        tap("Pending payment")
        shows("Order no. ${created.tradeNo}", "Alipay", "Card", "Continue to payment")
    }
}
