/*
 * Returns true only when the primary probe gives null and the alternative gives a value, both
 * using the same URL.
 */
package com.zalmerex.vpn.tunnel

internal fun probePreferred(session: ConnectionRequest, primary: String, alternative: String): Boolean {
    val probeUrl = "https://www.gstatic.com/generate_204"
    return NativeRuntime.delay(session.profile, primary, probeUrl) == null &&
        NativeRuntime.delay(session.profile, alternative, probeUrl) != null
}
