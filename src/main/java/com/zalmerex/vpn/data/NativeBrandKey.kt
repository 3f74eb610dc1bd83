/*
 * Loads the native library once, on first access, before exposing its key call.
 */
package com.zalmerex.vpn.data

/** Wrapping key supplied by the bundled native library. */
internal object NativeBrandKey {
    init {
        System.loadLibrary("zalmerex_brandkeys")
    }

    external fun wrappingKey(): ByteArray
}
