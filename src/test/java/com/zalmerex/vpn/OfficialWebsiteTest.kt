package com.zalmerex.vpn

import android.content.Intent
import com.zalmerex.stubs.AccountService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OfficialWebsiteTest : AppTest() {
    /** The page the app hands the browser; the handoff runs in the background, so it may come a little later. */
    private fun opened(): Pair<String?, String> {
        repeat(200) {
            screen.waitForIdle()
            shadowOf(screen.activity).nextStartedActivity?.let { return it.action to it.dataString.orEmpty() }
            Thread.sleep(50)
        }
        return null to ""
    }

    @Test
    fun theWebsiteOpensPlainSignedOutAndSignedInThroughTheHandoff() {
        settle()
        tap("Official website")
        assertEquals(Intent.ACTION_VIEW to AccountService.origin, opened())

        val user = signIn()
        tap("More")
        tap("Official website")
        val (action, address) = opened()
        assertEquals(Intent.ACTION_VIEW, action)
        val ticket = address.removePrefix("${AccountService.origin}/#app-login/")
        assertSame(user, synchronized(AccountService) { AccountService.websiteTickets[ticket] })
    }
}
