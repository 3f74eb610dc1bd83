/*
 * Exposes ServiceConnections as a URL-to-URLConnection function, delegating each URL straight to
 * the receiver's open method.
 */
package com.zalmerex.vpn.data

import java.net.URL
import java.net.URLConnection

// Opens a connection through ServiceConnections for the loaded configuration gateway.
internal class LoadedConfigGateway(
    private val receiver: ServiceConnections
) : (URL) -> URLConnection {

    override fun invoke(url: URL): URLConnection = receiver.open(url)
}
