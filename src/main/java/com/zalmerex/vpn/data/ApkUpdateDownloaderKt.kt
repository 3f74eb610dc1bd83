/*
 * Checks the pieces of an APK update download: HTTPS URIs and redirects, the length header, the
 * version, the bundled native ABIs and the timeouts left on a shared deadline. Each check fails by
 * throwing ApkUpdateException.
 */
package com.zalmerex.vpn.data

import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

private const val MAX_APK_BYTES = 256L * 1024L * 1024L
private val nativeLibraryPath = Regex("lib/([^/]+)/[^/]+\\.so")

internal fun apkDownloadUri(raw: String): URI {
    val value = raw.trim()
    if (value.length !in 1..8192) {
        failed(ApkUpdateProblem.DOWNLOAD)
    }
    val uri = runCatching { URI(value) }.getOrNull()
        ?: failed(ApkUpdateProblem.DOWNLOAD)
    // URI reports -1 when no port is given; an explicit port must be 1..65535.
    val validPort = uri.port == -1 || uri.port in 1..65535
    if (
        !uri.scheme.equals("https", ignoreCase = true) ||
        uri.host.isNullOrBlank() ||
        uri.rawUserInfo != null ||
        !validPort
    ) {
        failed(ApkUpdateProblem.DOWNLOAD)
    }
    return uri
}

internal fun apkDownloadRedirect(from: URI, location: String?): URI = apkDownloadUri(
    location?.trim()?.takeIf { it.length in 1..8192 }?.let {
        if (it.startsWith('?')) {
            from.toASCIIString().substringBefore('#').substringBefore('?') + it
        } else {
            runCatching { from.resolve(it).toASCIIString() }.getOrNull()
        }
    } ?: failed(ApkUpdateProblem.DOWNLOAD),
)

internal fun apkDownloadLength(header: String?): Long? = header?.trim()?.let { value ->
    value.toLongOrNull()
        ?.takeIf { it in 1..MAX_APK_BYTES && value.all { c -> c in '0'..'9' } }
        ?: failed(ApkUpdateProblem.DOWNLOAD)
}

internal fun matchesApkVersion(advertised: String, actual: String?): Boolean {
    val expected = ClientVersion.parse(advertised) ?: return false
    val installed = ClientVersion.parse(actual ?: return false) ?: return false
    return expected.matchesArtifactVersion(installed)
}

internal fun apkNativeAbis(file: File): Set<String> = ZipFile(file).use { archive ->
    archive.entries().asSequence()
        .filterNot(ZipEntry::isDirectory)
        .mapNotNull { nativeLibraryPath.matchEntire(it.name)?.groupValues?.get(1) }
        .toSet()
}

internal fun timeout(deadline: Long, maximumMilliseconds: Int): Int {
    val remaining = deadline - System.nanoTime()
    if (remaining <= 0L) failed(ApkUpdateProblem.DOWNLOAD)
    // An expired deadline throws. Otherwise the remaining time is clamped to between 1 ms and
    // maximumMilliseconds.
    return TimeUnit.NANOSECONDS.toMillis(remaining)
        .coerceIn(1L, maximumMilliseconds.toLong())
        .toInt()
}

internal fun deleteQuietly(file: File) {
    runCatching { file.delete() }
}

internal fun failed(problem: ApkUpdateProblem): Nothing {
    throw ApkUpdateException(problem)
}
