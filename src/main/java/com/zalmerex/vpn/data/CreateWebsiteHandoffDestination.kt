/*
 * Wraps ServiceConnections as a URL-to-URLConnection function; each call simply hands the URL to
 * the receiver's open method.
 */
package com.zalmerex.vpn.data

import java.net.URL
import java.net.URLConnection

// Opens a connection through ServiceConnections for the website handoff destination.
internal class CreateWebsiteHandoffDestination(
    private val receiver: ServiceConnections
) : (URL) -> URLConnection {

    override fun invoke(url: URL): URLConnection = receiver.open(url)
}
