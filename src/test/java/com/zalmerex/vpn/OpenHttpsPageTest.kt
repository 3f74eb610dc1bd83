package com.zalmerex.vpn

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenHttpsPageTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var unavailable = 0

    private fun open(value: String) = activity.openHttpsPage(value) { unavailable++ }

    @Test
    fun onlyHttpsPagesWithAHostAndNoUserInfoOpenInTheBrowser() {
        open("https://example.com/straße?q=1#top")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/stra%C3%9Fe?q=1#top", opened.action to opened.dataString)
        listOf(
            "http://example.com/", "javascript:alert(1)", "intent://example.com#Intent;end", "file:///sdcard/a.html",
            "https://user:secret@example.com/", "https://@example.com/", "https:///path", "https://exa mple.com/",
        ).forEach {
            open(it)
            assertNull(it, shadowOf(activity).nextStartedActivity)
        }
        assertEquals(0, unavailable)
    }

    @Test
    fun withoutABrowserTheCallerHears() {
        shadowOf(activity.application).checkActivities(true)
        open("https://example.com/")
        assertEquals(1, unavailable)
    }
}
