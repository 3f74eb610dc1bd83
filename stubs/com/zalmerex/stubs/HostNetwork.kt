/*
 * Stands in for the host's part of android.net.Network under Robolectric, where
 * Network.openConnection fails: the URL is opened with the JVM's own URLConnection, as the
 * device's network stack would open it. Registered for the tests and the launcher in
 * src/test/resources/robolectric.properties (shadows=com.zalmerex.stubs.HostNetwork); it extends
 * Robolectric's ShadowNetwork, so that shadow's members stay.
 */
package com.zalmerex.stubs

import android.net.Network
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
