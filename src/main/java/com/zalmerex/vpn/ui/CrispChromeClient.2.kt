/*
 * Creates one CrispChromeClient per application context, feeding it a document-picker launcher and
 * a microphone-permission launcher and closing it when it leaves composition. Also checks
 * addresses with isCrispOrigin and turns file-input accept types into an ACTION_OPEN_DOCUMENT
 * intent.
 */
package com.zalmerex.vpn.ui

import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.net.URI

private val mimeToken = Regex("[a-z0-9!#$&^_.+\\-]+")

@Composable
fun rememberCrispChromeClient(): CrispChromeClient {
    val appContext = LocalContext.current.applicationContext
    // Keyed on the application context so recomposition reuses the same client.
    val client = remember(appContext) { CrispChromeClient(appContext) }
    val fileLauncher = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.StartActivityForResult() },
        onResult = client::completeFiles
    )
    val microphoneLauncher = rememberLauncherForActivityResult(
        remember { ActivityResultContracts.RequestPermission() },
        onResult = client::completeMicrophone
    )
    // Runs after every composition, so the client always holds the current launchers.
    SideEffect {
        client.setLaunchers(
            { fileLauncher.launch(it) },
            { microphoneLauncher.launch(it) }
        )
    }
    DisposableEffect(client) {
        onDispose(client::close)
    }
    return client
}

/**
 * Null or malformed input makes URI throw, which becomes false.
 */
internal fun String?.isCrispAddress(): Boolean = runCatching {
    isCrispOrigin(URI(this))
}.getOrDefault(false)

internal fun documentPickerIntent(acceptTypes: Array<out String>, multiple: Boolean): Intent {
    val mimeTypes = acceptTypes
        .flatMap { entry -> entry.split(',') }
        .mapNotNull(::normalizeMimeType)
        .distinct()
    val primaryType = mimeTypes.singleOrNull() ?: "*/*"
    return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        setType(primaryType)
        if (mimeTypes.size > 1 && "*/*" !in mimeTypes) {
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }
        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
    }
}

private fun normalizeMimeType(acceptType: String): String? {
    val normalized = acceptType.trim().lowercase()
    // An extension such as ".pdf" goes through MimeTypeMap, and an unknown one yields null and is
    // dropped.
    if (normalized.startsWith('.')) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(normalized.drop(1))
    }
    if (normalized == "*/*") return normalized
    val type = normalized.substringBefore('/')
    val subtype = normalized.substringAfter('/', "")
    return normalized.takeIf {
        mimeToken.matches(type) && (subtype == "*" || mimeToken.matches(subtype))
    }
}
