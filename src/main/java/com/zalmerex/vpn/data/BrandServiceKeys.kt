/*
 * Holds a master key as raw bytes and a fallback site key.
 */
package com.zalmerex.vpn.data

class BrandServiceKeys(
    val masterKey: ByteArray,
    val fallbackSiteKey: String
)
