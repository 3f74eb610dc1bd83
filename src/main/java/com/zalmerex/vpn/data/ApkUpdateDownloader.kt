/*
 * Downloads an update APK over HTTPS into a staging cache directory, checks it against the
 * installed app, then moves it into a verified cache directory. download drives the flow: it
 * prunes day-old files, then transfer follows redirects and passes the 200 response to
 * copyResponse, which copies within size limits and reports progress. verifyArchive then checks
 * package name, signers, version, SDK and ABIs before the rename. If anything fails, the files
 * made so far are removed. discard deletes a verified APK later, but only one this class named.
 *
 * Checks the pieces of an APK update download: HTTPS URIs and redirects, the length header, the
 * version, the bundled native ABIs and the timeouts left on a shared deadline. Each check fails by
 * throwing ApkUpdateException.
 */
package com.zalmerex.vpn.data

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Downloads and verifies an update APK. */
@Suppress("BlockingMethodInNonBlockingContext")
class ApkUpdateDownloader(context: Context) {
    private val app = context.applicationContext

    suspend fun download(
        update: ClientUpdate,
        onProgress: (Int?) -> Unit,
        onVerifying: () -> Unit,
    ): File {
        // The Job is dropped so that the progress withContext keeps the caller's dispatcher but
        // stays a child of the running IO block.
        val callerContext = currentCoroutineContext().minusKey(Job)
        // These track what the catch must clean up; staged is set right after creation so a failed
        // transfer still deletes the partial file.
        var staged: File? = null
        var verified: File? = null
        try {
            val candidate = withContext(Dispatchers.IO) {
                val directory = cacheDirectory(STAGING_DIRECTORY)
                deleteStaleCacheFiles(directory)
                // Also prune old verified APKs.
                deleteStaleCacheFiles(cacheDirectory(VERIFIED_DIRECTORY))
                val file = File.createTempFile(FILE_PREFIX, ".apk", directory)
                staged = file
                transfer(apkDownloadUri(update.url), file) { percent ->
                    withContext(callerContext) { onProgress(percent) }
                }
                file
            }
            currentCoroutineContext().ensureActive()
            onVerifying()
            val result = withContext(Dispatchers.IO) {
                verifyArchive(candidate, update.version)
                currentCoroutineContext().ensureActive()
                // The verified file keeps the temporary name; an existing target or a failed
                // rename ends with DOWNLOAD, and verified is set only after a successful move.
                val target = File(cacheDirectory(VERIFIED_DIRECTORY), candidate.name)
                (target.takeIf { !it.exists() && candidate.renameTo(it) }
                    ?: failed(ApkUpdateProblem.DOWNLOAD)).also { verified = it }
            }
            currentCoroutineContext().ensureActive()
            return result
        } catch (error: Throwable) {
            // NonCancellable lets cleanup finish even when the error is itself a cancellation.
            withContext(NonCancellable + Dispatchers.IO) {
                staged?.let(::deleteQuietly)
                verified?.let(::discard)
            }
            // Cancellation and any unlisted error are rethrown unchanged; only IO and security
            // errors become a DOWNLOAD failure.
            when (error) {
                is CancellationException -> throw error
                is IOException, is SecurityException ->
                    failed(ApkUpdateProblem.DOWNLOAD)
                else -> throw error
            }
        }
    }

    /** Deletes the file only if it is an update APK in the verified cache directory. */
    fun discard(file: File) {
        val directory = File(app.cacheDir, VERIFIED_DIRECTORY).absoluteFile
        // Comparing absolute parents and the name pattern means paths outside the verified
        // directory, or foreign names inside it, are ignored.
        if (file.absoluteFile.parentFile == directory && file.name.matches(updateName)) {
            deleteQuietly(file)
        }
    }

    /** Deletes an update APK that was not installed, staged or verified, but only one this class named. */
    fun removePartial(file: File) {
        val staging = File(app.cacheDir, STAGING_DIRECTORY).absoluteFile
        if (file.absoluteFile.parentFile == staging && file.name.matches(updateName)) deleteQuietly(file) else discard(file)
    }

    /** Deletes every verified update APK, so no installer file is left behind. */
    fun removeInstaller() {
        File(app.cacheDir, VERIFIED_DIRECTORY).listFiles().orEmpty().forEach(::discard)
    }

    private suspend fun transfer(
        initialUri: URI,
        destination: File,
        onProgress: suspend (Int?) -> Unit,
    ) {
        // One 25-minute deadline covers every redirect and the whole copy.
        val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(25)
        var uri = initialUri
        // With MAX_REDIRECTS = 5 this makes six attempts, the first request plus five redirects; a
        // redirect on attempt index 5 fails.
        repeat(MAX_REDIRECTS + 1) { redirect ->
            currentCoroutineContext().ensureActive()
            val connection = uri.toURL().openConnection() as? HttpsURLConnection
                ?: failed(ApkUpdateProblem.DOWNLOAD)
            try {
                connection.connectTimeout = timeout(deadline, 10_000)
                connection.readTimeout = timeout(deadline, 15_000)
                connection.useCaches = false
                // Redirects are followed by hand so that each Location passes through
                // apkDownloadRedirect and is counted.
                connection.instanceFollowRedirects = false
                connection.requestMethod = "GET"
                // An identity body keeps the byte count comparable with Content-Length.
                connection.setRequestProperty("Accept-Encoding", "identity")
                when (val status = connection.responseCode) {
                    HttpsURLConnection.HTTP_OK -> {
                        copyResponse(connection, destination, deadline, onProgress)
                        return
                    }
                    HttpsURLConnection.HTTP_MOVED_TEMP,
                    HttpsURLConnection.HTTP_MOVED_PERM,
                    HttpsURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        if (redirect == MAX_REDIRECTS) failed(ApkUpdateProblem.DOWNLOAD)
                        uri = apkDownloadRedirect(uri, connection.getHeaderField("Location"))
                    }
                    else -> failed(ApkUpdateProblem.DOWNLOAD)
                }
            } finally {
                // Runs for every attempt, including redirects and failures.
                connection.disconnect()
            }
        }
        failed(ApkUpdateProblem.DOWNLOAD)
    }

    private suspend fun copyResponse(
        connection: HttpsURLConnection,
        destination: File,
        deadline: Long,
        onProgress: suspend (Int?) -> Unit,
    ) {
        // Compressed or partial responses are refused, because the checks below count raw bytes of
        // a whole file.
        val encoding = connection.contentEncoding
        if ((encoding != null && !encoding.equals("identity", true)) ||
            connection.getHeaderField("Content-Range") != null
        ) {
            failed(ApkUpdateProblem.DOWNLOAD)
        }
        // Reject ambiguous duplicate Content-Length headers.
        val advertised = connection.headerFields
            .filterKeys { it.equals("Content-Length", ignoreCase = true) }
            .values.flatten()
        if (advertised.size > 1) failed(ApkUpdateProblem.DOWNLOAD)
        val total = apkDownloadLength(advertised.singleOrNull())
        // The cap is 268,435,456 bytes (256 MiB) or free space minus the 16 MiB reserve; with 100
        // MiB free the cap is 84 MiB, so a 90 MiB Content-Length fails before any read.
        val remainingLimit = minOf(
            MAX_APK_BYTES,
            destination.usableSpace - DISK_RESERVE_BYTES,
        )
        if (remainingLimit <= 0 || total != null && total > remainingLimit) {
            failed(ApkUpdateProblem.DOWNLOAD)
        }
        var read = 0L
        // Without a known length, progress stays null throughout.
        var percent = total?.let { 0 }
        onProgress(percent)
        connection.inputStream.use { input ->
            destination.outputStream().buffered().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // The result is unused here; the call is made before and after each blocking
                    // read for its handling of the shared deadline.
                    timeout(deadline, 15_000)
                    val count = input.read(buffer)
                    currentCoroutineContext().ensureActive()
                    timeout(deadline, 15_000)
                    if (count < 0) break
                    // Each chunk is checked before writing, so the file never grows past the cap
                    // or the advertised total.
                    if (count.toLong() > remainingLimit - read ||
                        total != null && count.toLong() > total - read
                    ) failed(ApkUpdateProblem.DOWNLOAD)
                    output.write(buffer, 0, count)
                    read += count
                    // For example, with a total of 200,000 and 65,536 bytes read this gives 32;
                    // the callback fires only when the value changes.
                    val nextPercent = total?.let { (read * 100 / it).toInt() }
                    if (nextPercent != percent) {
                        percent = nextPercent
                        onProgress(percent)
                    }
                }
            }
        }
        // An empty body, or one shorter than advertised, is rejected.
        if (read == 0L || total != null && read != total) failed(ApkUpdateProblem.DOWNLOAD)
    }

    private fun verifyArchive(file: File, advertisedVersion: String) {
        try {
            val pm = app.packageManager
            val archive = pm.getPackageArchiveInfo(
                file.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
            ) ?: failed(ApkUpdateProblem.INVALID_APK)
            if (archive.packageName != app.packageName) failed(ApkUpdateProblem.WRONG_APP)
            val installed = pm.getPackageInfo(
                app.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES,
            )
            // Signers are compared as sets, and an empty installed set fails, so missing signing
            // info can never match an archive that also lacks it.
            val archiveSigners = archive.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            val installedSigners = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            if (installedSigners.isEmpty() || installedSigners != archiveSigners) {
                failed(ApkUpdateProblem.WRONG_SIGNATURE)
            }
            // Reject archives older than the installed app or not matching the advertised version.
            if (archive.longVersionCode < installed.longVersionCode ||
                !matchesApkVersion(advertisedVersion, archive.versionName)
            ) {
                failed(ApkUpdateProblem.WRONG_VERSION)
            }
            val minimumSdk = archive.applicationInfo?.minSdkVersion
                ?: failed(ApkUpdateProblem.INVALID_APK)
            val abis = apkNativeAbis(file)
            // ABIs are checked only when the APK carries native code, and then at least one device
            // ABI must be among them.
            if (minimumSdk > Build.VERSION.SDK_INT ||
                abis.isNotEmpty() && Build.SUPPORTED_ABIS.none { it in abis }
            ) {
                failed(ApkUpdateProblem.INCOMPATIBLE)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            failed(ApkUpdateProblem.INVALID_APK)
        } catch (_: IOException) {
            failed(ApkUpdateProblem.INVALID_APK)
        } catch (error: CancellationException) {
            throw error
        } catch (_: RuntimeException) {
            failed(ApkUpdateProblem.INVALID_APK)
        }
    }

    private fun cacheDirectory(name: String): File {
        val directory = File(app.cacheDir, name)
        // isDirectory is checked again after a failed mkdirs, in case another caller created the
        // directory in the meantime.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            failed(ApkUpdateProblem.DOWNLOAD)
        }
        return directory
    }

    private fun deleteStaleCacheFiles(directory: File) {
        // Only update files older than one day are removed.
        val oneDayAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        directory.listFiles().orEmpty().forEach { staleCandidate ->
            if (staleCandidate.isFile && staleCandidate.name.matches(updateName)) {
                val modified = staleCandidate.lastModified()
                // The range starts at 1 because lastModified returns 0 when the time is unknown,
                // and such files are kept.
                if (modified in 1..<oneDayAgo) deleteQuietly(staleCandidate)
            }
        }
    }

    private companion object {
        const val STAGING_DIRECTORY = "apk-update-staging"
        const val VERIFIED_DIRECTORY = "apk-updates"
        const val FILE_PREFIX = "update-"
        const val DISK_RESERVE_BYTES = 16L * 1024L * 1024L
        const val MAX_REDIRECTS = 5
        /**
         * Pruning and discard both use this pattern, so only files with this prefix and the .apk
         * suffix are ever removed.
         */
        val updateName = Regex("${FILE_PREFIX}[A-Za-z0-9_-]+\\.apk")
    }
}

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
