/*
 * The host's part of a WebView under Robolectric: the engine's load callbacks. Robolectric's WebView
 * records the address it is asked to load and calls none of its clients; Android's engine tells the
 * page's client that the page started and finished loading. No page is fetched here (neither Crisp
 * nor the web can be had): what a user sees is the address loaded, and a test that fails a load
 * calls the client as the engine does.
 */
package com.zalmerex.stubs

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class HostWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url, additionalHttpHeaders)
    }
}
