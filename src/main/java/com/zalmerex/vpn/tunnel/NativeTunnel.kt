/*
 * JNI bindings to the zalmerex_tunnel library, loaded when the object is first used. A load failure
 * surfaces as a LinkageError, which NativeRuntime catches in open and probe.
 */
package com.zalmerex.vpn.tunnel

import android.net.VpnService

object NativeTunnel {
    init {
        System.loadLibrary("zalmerex_tunnel")
    }

    external fun start(
        fd: Int,
        configuration: ByteArray,
        owner: VpnService,
        directory: String,
        mtu: Int,
    ): Int

    external fun stop()

    external fun readTraffic(): LongArray?

    external fun delay(node: String, testUrl: String): Int

    external fun setMode(global: Boolean): Boolean

    external fun probe(configuration: ByteArray, testUrl: String, requiresProtection: Boolean): Int
}
