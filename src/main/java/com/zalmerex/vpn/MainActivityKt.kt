/*
 * Opens a web page in another app, but only for https URLs that have a host and no user-info part.
 */
@file:JvmName("MainActivityKt")

package com.zalmerex.vpn

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.net.URI

fun Activity.openHttpsPage(
    value: String,
    onUnavailable: () -> Unit,
) {
    // Malformed input makes URI throw, and runCatching turns that into null, so nothing opens.
    val uri = runCatching { URI(value) }.getOrNull()
    if (uri != null &&
        uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null
    ) {
        try {
            // Non-ASCII characters are percent-encoded before Android parses the string.
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(uri.toASCIIString()))
            )
        } catch (_: ActivityNotFoundException) {
            onUnavailable()
        }
    }
}
