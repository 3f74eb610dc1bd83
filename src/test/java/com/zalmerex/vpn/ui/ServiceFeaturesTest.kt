/*
 * Tests ServiceFeatures against the in-memory AccountService through a real AccountRepository. It
 * covers two list shapes (news as a page object, traffic as a bare array) and the rules on
 * opening, replying to and closing a ticket. @Before starts the server, which returns at once if
 * it is already running, and adds a fresh user under the service's lock. It then signs that user
 * in, so each test works with its own session and data.
 */
package com.zalmerex.vpn.ui

import androidx.test.core.app.ApplicationProvider
import com.zalmerex.stubs.AccountService
import com.zalmerex.vpn.data.AccountRepository
import com.zalmerex.vpn.data.AccountSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceFeaturesTest {
    private lateinit var user: AccountService.User
    private lateinit var features: ServiceFeatures
    private lateinit var session: AccountSession

    @Before
    fun signIn() = runBlocking {
        AccountService.start()
        user = synchronized(AccountService) {
            val id = 910_000 + AccountService.users.size
            // No inviter and a creation time of 0.
            AccountService.User(id, "features$id@example.com", "secret123", null, 0).also { AccountService.users += it }
        }
        val repository = AccountRepository(ApplicationProvider.getApplicationContext())
        features = ServiceFeatures(repository)
        session = repository.signIn(user.email, user.password)
    }

    @Test
    fun listsReadABareArrayOrAPageAndDropRowsWithoutTheirKey() = runBlocking {
        synchronized(AccountService) {
            // A blank title, so the row counts as lacking its key and must be dropped; kept, its
            // detail would read as the tag-free text the check looks for.
            AccountService.notices += AccountService.Notice(AccountService.nextId(), " ", "<p>Untitled ${user.id}</p>", 1)
            // 0 bytes up and 2048 down, shown below as "0 B" and "2.0 KB", so sizes step by 1024.
            AccountService.traffic += AccountService.Traffic(user.id, 1_767_268_800, 0, 2048)
        }
        // News comes from a paged object ({data, total}), traffic below from a bare array.
        val news = features.load(ServiceSection.NEWS, session)
        assertTrue(news.any { it.title == "Welcome" })
        assertTrue(news.none { it.detail == "Untitled ${user.id}" })
        // single() also proves this fresh user has only the record added above.
        val traffic = features.load(ServiceSection.TRAFFIC, session).single()
        assertEquals("2026-01-01" to "↑ 0 B  ↓ 2.0 KB", traffic.title to traffic.detail)
    }

    @Test
    fun aTicketTakesAReplyOnlyWhileOpenWithSupportLast() = runBlocking {
        // The server only trims and checks for empty, so it would take "two\nlines"; the
        // IllegalArgumentException for all three comes from the client.
        listOf("" to "message", "subject" to " ", "two\nlines" to "message").forEach { (subject, message) ->
            assertTrue(runCatching { features.createTicket(session, subject, message) }.exceptionOrNull() is IllegalArgumentException)
        }
        features.createTicket(session, "Slow nodes", "Tokyo is slow")
        val ticket = synchronized(AccountService) { AccountService.tickets.single { it.userId == user.id } }
        // Each call fetches the ticket afresh and returns canReply paired with canClose.
        fun rights() = runBlocking { features.ticket(ticket.id, session).let { it.canReply to it.canClose } }
        // Only the user's own message so far, so there is no reply to give, but the open ticket
        // can be closed.
        assertEquals(false to true, rights())
        // A message not from the user is now last, which lets the user reply.
        synchronized(AccountService) { ticket.messages += AccountService.Message(AccountService.nextId(), false, "Which city?", 1) }
        assertEquals(true to true, rights())
        features.closeTicket(session, ticket.id)
        // Once closed, neither action is offered.
        assertEquals(false to false, rights())
    }
}
