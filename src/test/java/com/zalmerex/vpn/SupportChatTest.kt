package com.zalmerex.vpn

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.zalmerex.stubs.AccountService
import com.zalmerex.stubs.AppHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SupportChatTest : AppTest() {
    private val crisp = "https://go.crisp.chat/chat/embed/?website_id=${AccountService.crispWebsiteId}"

    private fun webViews() = AppHost.webViews(screen.activity)

    /** What the engine hands the page's clients for a main-frame navigation. */
    private class Navigation(private val address: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(address)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun openChat(): WebView {
        signIn()
        tap("More")
        tap("Live support")
        return webViews().single()
    }

    private fun loading() = screen.onAllNodes(
        SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate),
    ).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun supportChatLoadsCrispAndSendsOtherPagesToTheBrowser() {
        val chat = openChat()
        assertEquals(crisp, shadowOf(chat).lastLoadedUrl)
        assertTrue(loading())
        val client = shadowOf(chat).webViewClient
        screen.runOnUiThread { client.onPageFinished(chat, crisp) }
        settle()
        assertFalse(loading())
        screen.runOnUiThread {
            assertFalse(client.shouldOverrideUrlLoading(chat, Navigation(crisp)))
            assertTrue(client.shouldOverrideUrlLoading(chat, Navigation("https://example.com/help")))
        }
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/help", opened.action to opened.dataString)
    }

    @Test
    fun aFailedLoadOffersRetryAndTheBrowser() {
        val chat = openChat()
        screen.runOnUiThread {
            shadowOf(chat).webViewClient.onReceivedError(chat, Navigation(crisp), object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        }
        settle()
        shows("Couldn’t open live chat", "Retry", "Open Crisp in browser")
        tap("Open Crisp in browser")
        assertEquals(crisp, shadowOf(screen.activity).nextStartedActivity.dataString)
        tap("Retry")
        val again = webViews().single()
        assertNotSame(chat, again)
        assertEquals(crisp, shadowOf(again).lastLoadedUrl)
    }

    @Test
    fun filesGoOnlyAfterTheUserAgreesAndTheMicrophoneAsksForRecordAudio() {
        val chat = openChat()
        val chrome = shadowOf(chat).webChromeClient
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        val answers = mutableListOf<List<Uri>?>()
        val chooser = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        fun pick() {
            screen.runOnUiThread { chrome.onShowFileChooser(chat, { answers += it?.toList() }, chooser) }
            val request = shadowOf(screen.activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT to "image/*", request.action to request.type)
            val picked = Intent().setData(file).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            screen.runOnUiThread { shadowOf(screen.activity).receiveResult(request, Activity.RESULT_OK, picked) }
            settle()
            shows("Send files?", "The selected file will be sent to live support.")
        }
        pick()
        assertEquals(emptyList<Any>(), answers)
        tap("Cancel")
        pick()
        tap("Send")
        assertEquals(listOf(null, listOf(file)), answers)

        val answer = mutableListOf<String>()
        val microphone = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://go.crisp.chat/")
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>) { answer += resources.toList() }
            override fun deny() { answer += "denied" }
        }
        screen.runOnUiThread { chrome.onPermissionRequest(microphone) }
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(RECORD_AUDIO), asked.requestedPermissions)
        shadowOf(screen.activity.application).grantPermissions(RECORD_AUDIO)
        screen.runOnUiThread {
            screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), answer)
    }

    @Test
    fun guestChatOpensFromTheSignInScreenInItsOwnProcess() {
        settle()
        tap("Live support")
        val started = shadowOf(screen.activity).nextStartedActivity
        val guest = AppHost.startActivity(started).get()
        settle()
        val chat = AppHost.webViews(guest).single()
        assertEquals(crisp, shadowOf(chat).lastLoadedUrl)
        tap("Browser")
        assertEquals(crisp, shadowOf(guest).nextStartedActivity.dataString)
        tap("Close")
        assertTrue(guest.isFinishing)
    }
}

class SupportChatUnavailableTest : AppTest() {
    private val configured = AccountService.crispWebsiteId.also { AccountService.crispWebsiteId = null }

    @After
    fun restore() {
        AccountService.crispWebsiteId = configured
    }

    @Test
    fun withoutAnAddressSupportOffersTheTickets() {
        signIn()
        tap("More")
        tap("Live support")
        assertTrue(texts().toString(), texts().contains("Live chat unavailable"))
        tap("View my tickets")
        assertTrue(texts().toString(), texts().contains("Create ticket"))
    }
}
