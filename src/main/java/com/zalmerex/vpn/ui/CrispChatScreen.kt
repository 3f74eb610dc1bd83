/*
 * Validates a configured Crisp embed address, keeps one chat session per owner and address, and
 * draws that session in Compose. crispChatAddress checks the input and rebuilds a canonical URI.
 * rememberCrispChatSession turns that URI into a CrispChatSession and closes it when the owner or
 * URL changes. CrispChatScreen shows an unavailable block, a failure block with retry and a
 * browser fallback, or a container that the session mounts into, rebuilt whenever the session's
 * generation changes. Pending file picks go through a confirmation dialog that reads display names
 * off the main thread before answering the session. configureChatSettings sets the WebView options
 * used for the chat.
 */
package com.zalmerex.vpn.ui

import android.webkit.WebSettings
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.net.Uri
import android.provider.OpenableColumns
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Compared case-insensitively by isCrispOrigin and written into every rebuilt address.
 */
private const val CRISP_HOST = "go.crisp.chat"
private const val CRISP_PATH = "/chat/embed/"

/** Crisp website id in UUID form. */
private val websiteId = Regex(
    "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}",
    RegexOption.IGNORE_CASE
)

/**
 * Accepts only the canonical Crisp embed URL and returns the absolute HTTPS URI loaded by the
 * screen. Credentials, other ports, fragments, other paths and non-Crisp origins are rejected.
 */
fun crispChatAddress(configured: String?): URI? {
    // A null input and every URI that validHttpsUri refuses both end here as null, before any
    // origin check.
    val value = configured?.let(::validHttpsUri)
    // rawPath is compared still encoded and must match exactly, so "/chat/embed" without the
    // trailing slash is refused.
    if (value == null || !isCrispOrigin(value) || value.rawPath != CRISP_PATH || value.rawFragment != null) {
        return null
    }

    // The query may hold nothing but website_id: for "website_id=<uuid>&x=1", the text "&x=1"
    // stays in id and the full-match regex fails.
    val query = value.rawQuery ?: return null
    if (!query.startsWith("website_id=")) return null
    val id = query.removePrefix("website_id=")
    if (!websiteId.matches(id)) return null
    // Rebuilding from constants drops an explicit :443 and any host casing, so equal website ids
    // always give equal URIs for rememberCrispChatSession to key on.
    return URI("https://$CRISP_HOST$CRISP_PATH?website_id=$id")
}

private fun validHttpsUri(value: String): URI? {
    // The URI constructor throws on malformed text, and runCatching turns that into null.
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // Relative references have a null scheme, and the nullable equals returns false for them.
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    // host is null when the authority can't be parsed as a server, so such addresses are refused
    // along with those that carry user info.
    if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) return null
    return uri
}

fun isCrispOrigin(uri: URI): Boolean =
    uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals(CRISP_HOST, ignoreCase = true) &&
        uri.rawUserInfo == null &&
        (uri.port == -1 || uri.port == 443)

/**
 * Keeps one Crisp session per owner and URL; a change of either creates a new session and
 * closes the old one.
 */
@Composable
fun rememberCrispChatSession(
    owner: Any,
    configured: String?,
    openWebsite: (String) -> Unit
): CrispChatSession? {
    // Validation reruns only when the configured string changes, and a refused address returns
    // before any session is created.
    val url = remember(configured) { crispChatAddress(configured) } ?: return null
    val activity = LocalContext.current
    // The session is built once, and this lets it call the newest openWebsite lambda without being
    // recreated.
    val openWebsiteLatest = rememberUpdatedState(openWebsite)
    // Grouping under owner and url throws away the chrome client and session when either changes,
    // and the DisposableEffect below then closes the old session.
    return key(owner, url) {
        val chromeClient = rememberCrispChromeClient()
        // The session is also rebuilt if the activity context or the chrome client changes.
        val session = remember(activity, chromeClient) {
            CrispChatSession(
                url = url,
                chrome = chromeClient,
                openWebsite = { openWebsiteLatest.value(it) }
            )
        }
        // Closing is tied to this slot in the composition, not to the screen, so the screen's own
        // disposal calls only leavePage.
        DisposableEffect(session) {
            onDispose { session.close() }
        }
        session
    }
}

@Composable
fun CrispChatScreen(
    session: CrispChatSession?,
    openWebsite: (String) -> Unit,
    onViewTickets: (() -> Unit)? = null
) {
    // A null session means crispChatAddress refused the address, and the ticket action is offered
    // only when onViewTickets is given.
    if (session == null) {
        PageBody {
            EmptyBlock(
                glyph = Glyph.HEADSET,
                title = tr("在线客服暂不可用", "Live chat unavailable"),
                detail = tr("此品牌暂未配置 Crisp 在线客服。", "Crisp live chat is unavailable for this brand."),
                actionLabel = if (onViewTickets != null) tr("查看我的工单", "View my tickets") else null,
                onAction = { onViewTickets?.invoke() }
            )
        }
        return
    }

    // Runs when the screen leaves composition or receives a different session, and stays apart
    // from close, which the remember function handles.
    DisposableEffect(session) {
        onDispose { session.leavePage() }
    }

    // The panel colour becomes an ARGB int and is passed to mount on every update.
    val panel = LocalPalette.current.panel.toArgb()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        if (session.phase == ChatPhase.FAILED) {
            PageBody {
                EmptyBlock(
                    glyph = Glyph.HEADSET,
                    title = tr("无法打开在线客服", "Couldn’t open live chat"),
                    detail = tr("检查网络后重试。", "Check your connection and retry."),
                    actionLabel = tr("重试", "Retry"),
                    onAction = { session.refresh() }
                )
                // Opens the rebuilt canonical address as text, the same one the WebView loads.
                ActionButton(
                    tr("在浏览器打开 Crisp", "Open Crisp in browser"),
                    { openWebsite(session.url.toASCIIString()) },
                    glyph = Glyph.EXTERNAL
                )
            }
        } else {
            // Width is capped at 640dp and centred by the outer alignment, and the clip after the
            // 2dp inset keeps the WebView's corners inside the glass panel.
            Box(
                Modifier
                    .widthIn(max = 640.dp)
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .glassPanel()
                    .padding(2.dp)
                    .clip(RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // A new generation recreates the WebView container.
                key(session, session.generation) {
                    // factory only makes an empty FrameLayout, update hands it to the session
                    // after creation and on later recompositions, and onRelease gives it back when
                    // the view leaves.
                    AndroidView(
                        factory = { FrameLayout(it) },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = session::unmount,
                        update = { container -> session.mount(container, panel) }
                    )
                }

                // The bar sits over the top of the WebView instead of replacing it, so the
                // container stays mounted while loading.
                if (session.phase == ChatPhase.LOADING) {
                    LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
                }
            }
        }
    }

    // Drawn outside the Box, so the dialog appears in every phase, and each path returns the same
    // list instance with a permit flag.
    session.pendingFiles?.let { files ->
        CrispAttachmentDialog(
            files = files,
            onCancel = { session.respondToFiles(files, send = false) },
            onSend = { session.respondToFiles(files, send = true) }
        )
    }
}

@Composable
private fun CrispAttachmentDialog(
    files: List<Uri>,
    onCancel: () -> Unit,
    onSend: () -> Unit
) {
    val resolver = LocalContext.current.contentResolver
    // Starts as an empty list, so no names show until the lookup finishes, and the lookup restarts
    // when the resolver or the list changes.
    val names by produceState(emptyList<String?>(), resolver, files) {
        value = withContext(Dispatchers.IO) {
            files.map { uri ->
                runCatching {
                    // Only one column is asked for, so index 0 is the display name, and use closes
                    // the cursor.
                    resolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (!cursor.moveToFirst()) {
                            // An empty cursor, like a failed query, leaves a null name that is
                            // shown as the generic "File" label.
                            null
                        } else {
                            cursor.getString(0)
                        }
                    }
                }.getOrNull()?.filterNot(Char::isISOControl)?.trim()?.takeIf(String::isNotEmpty)
            }
        }
    }
    // Dismissing counts as cancelling, so the session gets an answer on every path out of the
    // dialog.
    GlassDialog(
        onDismiss = onCancel,
        title = {
            Text(tr("发送文件？", "Send files?"))
        },
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The Chinese text always gives the count, while the English switches to a
                // singular sentence when there is exactly one file.
                Text(
                    tr(
                        "已选择 ${files.size} 个文件，确认后将发送给在线客服。",
                        if (files.size == 1) {
                            "The selected file will be sent to live support."
                        } else {
                            "${files.size} files will be sent to live support."
                        }
                    )
                )
                if (names.isNotEmpty()) {
                    Column(
                        Modifier
                            .heightIn(max = 160.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        names.forEach { name ->
                            Text(
                                name ?: tr("文件", "File"),
                                color = LocalPalette.current.secondary,
                                fontSize = 13.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            ActionButton(tr("发送", "Send"), onSend, glyph = Glyph.SEND)
        },
        dismissButton = {
            ActionButton(tr("取消发送", "Cancel"), onCancel)
        }
    )
}

/**
 * Turns on JavaScript and DOM storage while blocking file and content URL access, HTTP
 * subresources, and windows opened by script or added as extra windows.
 */
fun configureChatSettings(settings: WebSettings) {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.setSupportMultipleWindows(false)
}
