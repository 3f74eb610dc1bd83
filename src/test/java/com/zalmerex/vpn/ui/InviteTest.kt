/*
 * Compose UI tests of the Invitations screen, run against the in-memory AccountService. The first
 * test walks the whole screen: the summary figures, generating and copying a code and link, paging
 * the commission list, a transfer to balance and a withdrawal ticket. The second changes the
 * commission while the transfer dialog is open. Records are added to AccountService's lists inside
 * synchronized(AccountService), the same lock its request handler takes. The retype and scrollTo
 * helpers settle after each action, so every assertion sees a finished screen.
 */
package com.zalmerex.vpn.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextReplacement
import com.zalmerex.stubs.AccountService
import com.zalmerex.vpn.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A dialog with a text field never settles under Robolectric on screens wider than 320dp (robolectric#8460).
@Config(qualifiers = "w320dp-h800dp")
class InviteTest : AppTest() {
    /** What only a test may do: a user invited by [inviter] whose [paid] paid months earn commission. */
    private fun invitee(inviter: AccountService.User, paid: Int) = synchronized(AccountService) {
        // Counting up from 900_000 by the size of the user list keeps these ids far above those
        // that nextId hands out from 101.
        val id = 900_000 + AccountService.users.size
        // The invitee shares the inviter's creation time; invitedBy is what makes its completed
        // orders count toward the inviter's commission.
        AccountService.User(id, "user$id@example.com", "secret123", inviter.id, inviter.createdAt)
            .also { AccountService.users += it }
    }.also { invitee -> repeat(paid) { givePlan(invitee) } }

    private fun retype(field: String, text: String) {
        // Takes the first text field showing the given label text, so dialogs reached by label
        // need no test tag.
        screen.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextReplacement(text)
        settle()
    }

    private fun scrollTo(key: String) {
        screen.onNode(hasScrollToKeyAction()).performScrollToKey(key)
        settle()
    }

    /**
     * Pairs the clipboard text with the latest toast, so one assertEquals checks both the value
     * and its message.
     */
    private fun copied() = screen.activity.getSystemService(ClipboardManager::class.java)!!
        .primaryClip!!.getItemAt(0).text.toString() to ShadowToast.getTextOfLatestToast()

    @Test
    fun invitesShowCommissionCodesAndRecordsAndMoveCommission() {
        val user = signIn()
        // Eleven paid months; the expected CN¥16.50 available is 11 × 150 cents, the commission at
        // 10% on each.
        val invited = invitee(user, 11)
        synchronized(AccountService) {
            val id = 800_000 + AccountService.orders.size
            // Status 1 counts only toward pending commission, so 1500 × 10 / 100 = 150 cents shows
            // as CN¥1.50, apart from the available figure, which counts status 3 orders.
            AccountService.orders += AccountService.Order(id, "wait$id", invited.id, 1, "month_price", 1500, 0, user.createdAt, status = 1)
        }
        tap("More")
        tap("Invitations")
        val summary = texts()
        // Each value must be the text right after its label in the screen's text list.
        listOf("People invited" to "1", "Commission rate" to "10%", "Pending commission" to "CN¥1.50", "Available commission" to "CN¥16.50")
            .forEach { (label, value) -> assertEquals(summary.toString(), value, summary[summary.indexOf(label) + 1]) }

        tap("Generate code")
        // single() also checks that one tap made exactly one code.
        val code = AccountService.inviteCodes.single { it.userId == user.id }.code
        tap("Copy code")
        assertEquals(code to "Invite code copied", copied())
        tap("Copy invite link")
        // The link is the invite prefix from GET config's links.invite with the code appended.
        assertEquals("${AccountService.origin}/#/register?code=$code" to "Invite link copied", copied())

        // The user's earliest order is the last row of the newest-first commission list, so it is
        // not shown before Load more.
        val oldest = AccountService.orders.first { it.userId == invited.id }
        scrollTo("commission-paging")
        assertFalse(texts().contains("Order ${oldest.tradeNo}"))
        screen.mainClock.advanceTimeBy(5_000) // the code's note, over the list's end, times out
        tap("Load more")
        scrollTo("commission:${oldest.id}")
        assertTrue(texts().contains("Order ${oldest.tradeNo}"))
        // Once every row is loaded, the paging button goes away.
        assertFalse(texts().contains("Load more"))

        scrollTo("overview")
        tap("Transfer")
        // 16.51 is one cent over the 1650 available and 1.234 has three decimals; both must be
        // refused before anything is sent.
        listOf("16.51", "1.234").forEach { amount ->
            retype("Transfer amount", amount)
            assertTrue(texts().contains("Invalid amount"))
            control("Confirm transfer").assertIsNotEnabled()
        }
        // 10.50 becomes 1050 cents: the balance gains 1050 and the available commission drops to
        // 1650 − 1050 = 600, shown as CN¥6.00.
        retype("Transfer amount", "10.50")
        tap("Confirm transfer")
        assertEquals(1050L, user.balance)
        assertTrue(texts().containsAll(listOf("Commission transferred to your account balance.", "CN¥6.00")))

        tap("Withdraw")
        tap("Alipay")
        tap("USDT")
        // Stays disabled while the payment note is empty; the server would refuse an empty account
        // as well.
        control("Submit request").assertIsNotEnabled()
        retype("Payment note", "TXYZ wallet\nholder Li")
        tap("Submit request")
        val ticket = AccountService.tickets.single { it.userId == user.id }
        // The server writes the amount itself as the whole 600 cents still available, and keeps
        // the note's line break because it only trims.
        assertEquals("Method: USDT\nAccount: TXYZ wallet\nholder Li\nAmount: 600", ticket.messages.single().text)
        assertTrue(texts().contains("Withdrawal requested. Check My tickets for updates."))
    }

    @Test
    fun commissionChangedWhileTheDialogIsOpenIsNotMoved() {
        val user = signIn()
        // One paid month earns 150 cents, so the dialog opens with CN¥1.50 available.
        val invited = invitee(user, 1)
        tap("More")
        tap("Invitations")
        tap("Transfer")
        retype("Transfer amount", "1")
        // A transfer of 100 cents is valid against the figures the dialog was opened with.
        control("Confirm transfer").assertIsEnabled()
        givePlan(invited)
        // The server would accept 100 of the now 300 cents, so the unchanged balance shows the app
        // notices the change itself and sends no transfer.
        tap("Confirm transfer")
        assertTrue(texts().contains("Commission or withdrawal options changed. Refresh and confirm the request again."))
        assertEquals(0L, user.balance)
        tap("Cancel")
        tap("Transfer")
        // Reopened, the dialog shows the refreshed 300 cents.
        assertTrue(texts().contains("CN¥3.00"))
    }
}
