package com.zalmerex.vpn

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import com.zalmerex.stubs.AccountService
import com.zalmerex.stubs.AppHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test of the app as the launcher starts it: MainActivity against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        AccountService.start()
        AppHost.startProcess()
    }

    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    fun settle() = AppHost.settle(screen)

    fun texts() = AppHost.texts(screen)

    fun tap(text: String) = AppHost.tap(screen, text)

    fun type(field: String, text: String) = AppHost.type(screen, field, text)

    /** Asserts that the screen shows every one of [text]. */
    fun shows(vararg text: String) = texts().let { shown -> assertTrue(shown.toString(), text.all(shown::contains)) }

    /** The first control that shows [text]. */
    fun control(text: String) = screen.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    /** Lets the app run until [condition] holds, twenty settles at most; whether it came to hold. */
    fun until(condition: () -> Boolean): Boolean {
        repeat(20) { if (condition()) return true else settle() }
        return condition()
    }

    private var restarted: ActivityScenario<MainActivity>? = null

    /** The app ends and starts again, as a new start finds it: the storage it kept stays. */
    fun restart() {
        restarted = AppHost.restart(screen, restarted ?: screen.activityRule.scenario)
    }

    @After
    fun closeRestarted() {
        restarted?.close()
    }

    /** The user's answer to the system's VPN consent dialog that the app opened. */
    fun answerVpnConsent(allow: Boolean) = AppHost.answerVpnConsent(screen, screen.activity, allow)

    private fun now() = System.currentTimeMillis() / 1000

    /** A new user of the stand-in. */
    fun newUser(): AccountService.User = synchronized(AccountService) {
        val id = 900_000 + AccountService.users.size
        AccountService.User(id, "user$id@example.com", "secret123", null, now()).also { AccountService.users += it }
    }

    /** A new user of the stand-in, signed in through the sign-in screen. */
    fun signIn(): AccountService.User = newUser().also {
        settle()
        type("Email", it.email)
        type("Password", it.password)
        tap("Sign in")
    }

    /** A new user given a paid month, which Sync on the node page brings in. */
    fun signInWithPlan() {
        givePlan(signIn())
        tap("Choose a node")
        tap("Sync")
        assertTrue(until { "Hong Kong 01" in texts() })
    }

    /** What only a test may do to the billing stand-in: a paid month of the first plan. */
    fun givePlan(user: AccountService.User) = synchronized(AccountService) {
        val plan = AccountService.plans.first()
        AccountService.orders += AccountService.Order(
            800_000 + AccountService.orders.size, "paid${AccountService.orders.size}", user.id, plan.id,
            "month_price", plan.prices.getValue("month_price"), 0, now(), status = 3,
        )
    }
}
