/*
 * Adapts ServiceConnections to a URL-to-URLConnection function, so every URL passed in is opened
 * through the receiver.
 */
package com.zalmerex.vpn.data

import java.net.URL
import java.net.URLConnection

// Opens a connection through ServiceConnections for the bootstrap bytes download.
internal class BootstrapBytesConnection(
    private val receiver: ServiceConnections
) : (URL) -> URLConnection {

    override fun invoke(url: URL): URLConnection = receiver.open(url)
}
