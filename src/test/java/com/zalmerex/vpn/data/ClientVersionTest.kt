/*
 * Tests the ordering of versions returned by ClientVersion.parse, which text it refuses, and
 * matchesApkVersion. version fails the test, using the text as its message, when parse returns
 * null.
 */
package com.zalmerex.vpn.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientVersionTest {
    private fun version(value: String) = requireNotNull(ClientVersion.parse(value)) { value }

    @Test
    fun ordersReleasesAfterTheirPreReleases() {
        val ordered = listOf(
            "6.2.0", "6.2.1-1", "6.2.1-alpha", "6.2.1-beta.2", "6.2.1-beta.11", "6.2.1-rc.1", "6.2.1", "6.2.2", "6.10",
        )
        ordered.zipWithNext().forEach { (older, newer) -> assertTrue("$older < $newer", version(older) < version(newer)) }
        // Trailing zero segments do not change the order, and build text after + is ignored when
        // comparing.
        assertEquals(0, version("6.2").compareTo(version("6.2.0.0")))
        assertEquals(0, version("6.2.1+7").compareTo(version("6.2.1+8")))
    }

    @Test
    fun artifactVersionNeedsEqualBuildAndValidText() {
        // matchesApkVersion still requires the build text to be equal, so +abc and +abd do not
        // match.
        assertTrue(matchesApkVersion("6.2.2+abc", "6.2.2+abc"))
        assertFalse(matchesApkVersion("6.2.2+abc", "6.2.2+abd"))
        assertFalse(matchesApkVersion("6.2.2", "6.2.3"))
        // Refused: empty text, a leading v, a trailing hyphen, a leading zero in a numeric
        // pre-release, five segments and an empty segment.
        listOf("", "v6.2.1", "6.2.1-", "6.2.1-01", "6.2.1.0.1", "6..2").forEach { assertNull(it, ClientVersion.parse(it)) }
    }
}
