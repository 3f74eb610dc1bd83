/*
 * Tests BrandService.parse on brand JSON given as UTF-8 bytes. The display name is trimmed, and
 * endpoints come from ossURLs with duplicates dropped in first-seen order, or from a single
 * ossURL. Each malformed input in the second test must throw.
 */
package com.zalmerex.vpn.data

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrandServiceTest {
    private fun parse(json: String) = BrandService.parse(json.encodeToByteArray())

    @Test
    fun parsesNameVersionAndDistinctEndpointsInOrder() {
        val brand = parse(
            """{"displayName":" Skyline ","version":"6.2.1","ossURLs":[
                "https://b.example/c.json","https://a.example/c.json","https://b.example/c.json"]}""",
        )
        assertEquals("Skyline", brand.displayName)
        assertEquals("6.2.1", brand.version)
        // The repeated b endpoint is kept once, at its first position, and the list is not sorted.
        assertEquals(listOf(URI("https://b.example/c.json"), URI("https://a.example/c.json")), brand.endpoints)
        assertEquals(listOf(URI("https://one.example/")), parse("""{"displayName":"S","version":"1","ossURL":"https://one.example/"}""").endpoints)
    }

    @Test
    fun rejectsUnsafeOrMissingValues() {
        // Refused in turn: http, a fragment, user info, an empty list, nine endpoints, a blank
        // name and a missing name.
        val rejected = listOf(
            """{"displayName":"S","version":"1","ossURLs":["http://a.example/"]}""",
            """{"displayName":"S","version":"1","ossURLs":["https://a.example/#x"]}""",
            """{"displayName":"S","version":"1","ossURLs":["https://user@a.example/"]}""",
            """{"displayName":"S","version":"1","ossURLs":[]}""",
            """{"displayName":"S","version":"1","ossURLs":[${(1..9).joinToString(",") { "\"https://h$it.example/\"" }}]}""",
            """{"displayName":" ","version":"1","ossURL":"https://a.example/"}""",
            """{"version":"1","ossURL":"https://a.example/"}""",
        )
        // Any Exception passes, so the test does not pin which type parse throws.
        rejected.forEach { json -> assertThrows(json, Exception::class.java) { parse(json) } }
    }
}
