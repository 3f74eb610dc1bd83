/*
 * Parses UTF-8 JSON bytes into a display name, a version and one to eight https endpoints.
 * Malformed bytes, missing fields and failed checks all throw.
 */
package com.zalmerex.vpn.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class BrandService(
    val displayName: String,
    val version: String,
    val endpoints: List<URI>
) {
    companion object {
        fun parse(bytes: ByteArray): BrandService {
            val json = JSONObject(bytes.decodeToString(throwOnInvalidSequence = true))
            // Accepts either a list of endpoints or a single legacy entry.
            val addresses = json.optJSONArray("ossURLs") ?: JSONArray().put(json.get("ossURL"))
            // The count is checked before duplicates are removed, so eight identical URLs pass and
            // collapse to one.
            require(addresses.length() in 1..8)
            // A non-string entry fails the cast with ClassCastException; distinct keeps the first
            // occurrence of each URI in order.
            val endpoints = (0 until addresses.length()).map { index ->
                safeHttps(addresses.get(index) as String).also { require(it.rawFragment == null) }
            }.distinct()

            return BrandService(
                displayName = requireNotNull(json.string("displayName")).trim(),
                version = requireNotNull(json.string("version")).trim(),
                endpoints = endpoints
            ).also {
                require(it.displayName.isNotEmpty())
                require(it.version.isNotEmpty())
            }
        }
    }
}
