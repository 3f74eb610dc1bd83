/*
 * Parses and orders versions made of one to four numeric parts, optional dot-separated prerelease
 * identifiers and optional build metadata. Missing numeric parts count as zero, so 1.2 equals
 * 1.2.0.0.
 */
package com.zalmerex.vpn.data

internal class ClientVersion private constructor(
    private val number: List<Int>,
    private val prerelease: List<String>,
    private val buildMetadata: String?
) : Comparable<ClientVersion> {

    override fun compareTo(other: ClientVersion): Int {
        for (index in 0 until 4) {
            val left = number.getOrElse(index) { 0 }
            val right = other.number.getOrElse(index) { 0 }
            val compared = left.compareTo(right)
            if (compared != 0) return compared
        }
        // Boolean order puts false before true, so a version without a prerelease ranks above one
        // with it, e.g. 1.0 > 1.0-beta.
        if (prerelease.isEmpty() || other.prerelease.isEmpty()) {
            return prerelease.isEmpty().compareTo(other.prerelease.isEmpty())
        }
        val commonSize = minOf(prerelease.size, other.prerelease.size)
        repeat(commonSize) { index ->
            val left = prerelease[index]
            val right = other.prerelease[index]
            if (left == right) return@repeat

            val leftNumeric = left.isNumeric
            val rightNumeric = right.isNumeric
            // Leading zeros are rejected, so the longer numeric identifier is larger, e.g. "9" <
            // "10".
            if (leftNumeric && rightNumeric && left.length != right.length) {
                return left.length.compareTo(right.length)
            }
            // Numeric identifiers rank below alphanumeric ones.
            if (leftNumeric != rightNumeric) return if (leftNumeric) -1 else 1
            return left.compareTo(right)
        }
        // When every shared identifier matches, the longer list ranks higher, e.g. alpha <
        // alpha.1.
        return prerelease.size.compareTo(other.prerelease.size)
    }

    /**
     * compareTo ignores build metadata, so this also requires the metadata to be equal.
     */
    fun matchesArtifactVersion(other: ClientVersion): Boolean =
        compareTo(other) == 0 && buildMetadata == other.buildMetadata

    companion object {
        fun parse(value: String): ClientVersion? {
            if (value.length > 128) return null

            val match = pattern.matchEntire(value) ?: return null
            val prerelease = match.groups[2]?.value?.split('.') ?: emptyList()
            // Rejects numeric prerelease identifiers with a leading zero, such as "01".
            if (prerelease.any { it.startsWith('0') && it.length > 1 && it.isNumeric }) return null
            return ClientVersion(
                number = match.groupValues[1].split('.').map { it.toInt() },
                prerelease = prerelease,
                buildMetadata = match.groups[3]?.value
            )
        }

        /**
         * Each numeric part has at most nine digits, so toInt cannot overflow: 999999999 is below
         * Int.MAX_VALUE.
         */
        private val pattern = Regex(
            """((?:0|[1-9][0-9]{0,8})(?:\.(?:0|[1-9][0-9]{0,8})){0,3})""" +
                """(?:-([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?(?:\+([0-9A-Za-z-]+(?:\.[0-9A-Za-z-]+)*))?"""
        )

        private val Char.isNumeric: Boolean
            get() = this in '0'..'9'

        private val String.isNumeric: Boolean
            get() = all { it.isNumeric }
    }
}
