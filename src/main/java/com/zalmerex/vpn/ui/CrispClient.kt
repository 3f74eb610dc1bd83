/*
 * The chat WebView's client: Crisp pages load in place, any other main-frame address goes to the
 * browser, a started page cancels the old page's pending requests, a finished page marks the chat
 * loaded, and a failed main-frame load or a lost renderer fails the session.
 */
package com.zalmerex.vpn.ui

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class CrispClient(
    private val onLeavePage: (WebView) -> Unit,
    private val onOpenWebsite: (String) -> Unit,
    private val onContentLoaded: (WebView) -> Unit,
    private val onFail: (WebView) -> Unit,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val target = request.url.toString()
        if (target.isCrispAddress()) return false
        if (request.isForMainFrame) onOpenWebsite(target)
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        onLeavePage(view)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        onContentLoaded(view)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) onFail(view)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (request.isForMainFrame) onFail(view)
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        onFail(view)
        return true
    }
}
