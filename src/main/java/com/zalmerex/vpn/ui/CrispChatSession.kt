/*
 * Keeps one chat WebView alive while the UI moves it between containers, and exposes its load
 * state to Compose. mount reuses or builds the view and loads url only on first build; unmount
 * detaches and pauses it, or destroys it when a microphone grant is held. refresh, close and fail
 * all destroy it through discardWebView. The chrome client is told of the current view through
 * attach and release, so its pending file and microphone requests stay bound to that view.
 */
package com.zalmerex.vpn.ui

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI

class CrispChatSession(
    val url: URI,
    private val chrome: CrispChromeClient,
    private val openWebsite: (String) -> Unit,
) {
    /**
     * Moves to READY only from LOADING through the current view's content callback, and to FAILED
     * only through fail while the view is on screen.
     */
    var phase by mutableStateOf(ChatPhase.LOADING)
        private set
    var generation by mutableIntStateOf(0)
        private set
    val pendingFiles get() = chrome.pendingFiles

    private var webView: WebView? = null
    private var closed = false

    fun mount(container: FrameLayout, background: Int) {
        // Once FAILED, leavePage or refresh must reset phase to LOADING before a mount builds a
        // new view.
        if (closed || phase == ChatPhase.FAILED) return
        val existing = webView
        // Already in this container: only the background changes, with no reload.
        if (existing?.parent === container) {
            existing.setBackgroundColor(background)
            return
        }
        (existing?.parent as? FrameLayout)?.let(::unmount)
        // Unmounting may have discarded the previous view, so read it again.
        val current = webView
        // A new view is built only when none exists; each callback compares against webView, so
        // late events from a discarded view are ignored.
        val view = current ?: WebView(container.context).also { constructed ->
            configureChatSettings(constructed.settings)
            constructed.webChromeClient = chrome
            constructed.webViewClient = CrispClient(
                onLeavePage = chrome::invalidatePage,
                onOpenWebsite = { target ->
                    if (webView === constructed && constructed.isAttachedToWindow) {
                        openWebsite(target)
                    }
                },
                onContentLoaded = {
                    if (webView === it && phase == ChatPhase.LOADING) phase = ChatPhase.READY
                },
                onFail = ::fail,
            )
            webView = constructed
        }
        view.setBackgroundColor(background)
        chrome.attach(view)
        container.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // A fresh view needs loadUrl, while a reused view was paused by unmount and is resumed
        // with its page intact.
        if (current == null) {
            view.loadUrl(url.toASCIIString())
        } else {
            view.onResume()
        }
    }

    fun unmount(container: FrameLayout) {
        val view = webView?.takeIf { it.parent === container } ?: return
        // A view holding a microphone grant is not kept alive off screen.
        if (chrome.hasGrantedMicrophone(view)) {
            // phase returns to LOADING so that the next mount builds and loads a new view.
            discardWebView()
            phase = ChatPhase.LOADING
            return
        }
        chrome.release(view)
        view.clearFocus()
        container.removeView(view)
        // Pausing after removal lets a later mount resume the same page instead of reloading it.
        view.onPause()
    }

    fun leavePage() {
        if (phase == ChatPhase.FAILED) phase = ChatPhase.LOADING
    }

    fun respondToFiles(files: List<Uri>, send: Boolean) {
        chrome.respondToFiles(files, send)
    }

    fun refresh() {
        discardWebView()
        phase = ChatPhase.LOADING
        generation += 1
    }

    fun close() {
        closed = true
        discardWebView()
    }

    private fun discardWebView() {
        val view = webView ?: return
        webView = null
        // Releasing first lets the chrome client deny pending microphone requests and answer file
        // requests with null before the view is destroyed.
        chrome.release(view)
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
    }

    internal fun fail(failed: WebView) {
        if (webView !== failed) return
        // A failure while off screen sets LOADING rather than FAILED, so the next mount retries
        // instead of staying blocked.
        phase = if (failed.parent != null) ChatPhase.FAILED else ChatPhase.LOADING
        discardWebView()
    }
}
