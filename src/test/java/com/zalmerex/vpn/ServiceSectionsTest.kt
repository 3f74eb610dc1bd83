package com.zalmerex.vpn

import com.zalmerex.stubs.AccountService
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ServiceSectionsTest : AppTest() {
    private val noon = 1_767_268_800L // 2026-01-01 12:00 UTC

    @Test
    fun ordersTrafficAndNewsListTheirEntries() {
        val user = signIn()
        synchronized(AccountService) {
            AccountService.orders += AccountService.Order(AccountService.nextId(), "T${user.id}", user.id, 1, "month_price", 1500, 0, noon)
            AccountService.traffic += AccountService.Traffic(user.id, noon, 1536, 157_286_400)
        }
        tap("More")
        tap("Orders")
        shows("Basic", "T${user.id} · ¥15.00", "Pending payment", DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(noon * 1000)))
        tap("Back")
        tap("Traffic")
        shows("2026-01-01", "↑ 1.5 KB  ↓ 150 MB")
        tap("Back")
        tap("Announcements")
        shows("Maintenance", "Tokyo nodes restart on Sunday at 03:00.", "Welcome")
        val notice = "Notice for ${user.email}"
        synchronized(AccountService) { AccountService.notices += AccountService.Notice(AccountService.nextId(), notice, "<p>New <b>prices</b></p>", noon) }
        tap("Reload")
        shows(notice, "New prices")
        tap("Back")
        shows("Orders", "My tickets")

        tap("Home")
        tap("Announcements")
        shows(notice, "Maintenance")
        screen.runOnUiThread { screen.activity.onBackPressedDispatcher.onBackPressed() }
        settle()
        shows("Current node", "Announcements")
        assertFalse(texts().contains(notice))
    }

    @Test
    fun ticketsAreCreatedAnsweredRepliedAndClosed() {
        val user = signIn()
        fun tickets() = synchronized(AccountService) { AccountService.tickets.filter { it.userId == user.id } }
        tap("More")
        tap("My tickets")
        type("Message", "My node list is empty")
        tap("Create ticket")
        assertEquals(emptyList<Any>(), tickets())
        type("Subject", "No nodes")
        tap("Create ticket")
        shows("No nodes", "Awaiting reply")
        assertEquals(listOf("My node list is empty"), tickets().single().messages.map { it.text })

        tap("No nodes")
        shows("My node list is empty", "Me", "Close ticket")
        assertFalse(texts().contains("Send reply"))
        synchronized(AccountService) {
            tickets().single().messages += AccountService.Message(AccountService.nextId(), false, "Which plan do you have?", noon)
        }
        tap("Back")
        tap("Reload")
        shows("No nodes", "Answered")
        tap("No nodes")
        shows("Which plan do you have?", "Support", "Send reply")
        type("Reply", "None yet")
        tap("Send reply")
        shows("None yet", "Close ticket")
        assertFalse(texts().contains("Send reply"))
        assertEquals(listOf(true, false, true), tickets().single().messages.map { it.fromUser })

        tap("Close ticket")
        assertFalse(texts().contains("Close ticket"))
        assertEquals(1, tickets().single().status)
        tap("Back")
        shows("No nodes", "Closed")
    }
}
