/*
 * A one-shot request to open the official website, or its quick-login handoff, in the browser.
 */
package com.zalmerex.vpn.ui

data class WebsiteBrowserRequest(val url: String)
