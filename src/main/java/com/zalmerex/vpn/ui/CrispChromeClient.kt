/*
 * Handles file chooser and microphone requests only for the attached WebView, and only while its
 * URL passes isCrispAddress. The host supplies launchers through setLaunchers, and results come
 * back through completeFiles and completeMicrophone. Files follow this path: onShowFileChooser
 * stores the callback, the picker runs, completeFiles checks the result and holds it in
 * pendingFiles, then respondToFiles answers the callback through finishFiles. attach, release,
 * invalidatePage and close cancel pending requests, so each WebView callback is answered at most
 * once.
 */
package com.zalmerex.vpn.ui

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import java.net.URI

class CrispChromeClient(private val context: Context) : WebChromeClient() {
    private data class FileRequest(
        val callback: ValueCallback<Array<Uri>>,
        val multiple: Boolean,
    )

    private var view: WebView? = null
    private var fileRequest: FileRequest? = null
    private var audioRequest: PermissionRequest? = null
    private var microphonePromptInFlight = false
    private var documentPickerInFlight = false
    /**
     * Set when audio capture is granted, and read by the session through hasGrantedMicrophone to
     * destroy the view rather than pause it.
     */
    private var microphoneGrantedForView = false
    private var openDocument: ((Intent) -> Unit)? = null
    private var requestMicrophone: ((String) -> Unit)? = null
    /**
     * Non-null between an accepted picker result and respondToFiles; respondToFiles matches this
     * exact list instance.
     */
    var pendingFiles by mutableStateOf<List<Uri>?>(null)
        private set

    fun attach(view: WebView) {
        if (this.view === view) return
        // The old view's pending requests are answered first: files with null, audio with a deny.
        this.view = null
        cancelPendingRequests()
        microphoneGrantedForView = false
        this.view = view
    }

    fun hasGrantedMicrophone(webView: WebView) =
        view === webView && microphoneGrantedForView

    fun release(view: WebView) {
        if (this.view !== view) return
        this.view = null
        microphoneGrantedForView = false
        cancelPendingRequests()
    }

    fun invalidatePage(view: WebView) {
        if (this.view === view) cancelPendingRequests()
    }

    fun close() {
        openDocument = null
        requestMicrophone = null
        view = null
        microphoneGrantedForView = false
        cancelPendingRequests()
    }

    fun setLaunchers(openDocument: (Intent) -> Unit, requestMicrophone: (String) -> Unit) {
        this.openDocument = openDocument
        this.requestMicrophone = requestMicrophone
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        val open = openDocument
        // Only open and open-multiple modes are served, and any other mode is rejected.
        val multiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        val supported = fileChooserParams.mode == FileChooserParams.MODE_OPEN || multiple
        // Every rejected request is answered with null and returns true, so only one chooser
        // request is open at a time and none is left unanswered.
        if (view !== webView || !trustedPage() || fileRequest != null ||
            documentPickerInFlight || open == null || !supported
        ) {
            filePathCallback.onReceiveValue(null)
            return true
        }
        fileRequest = FileRequest(filePathCallback, multiple)
        documentPickerInFlight = true
        // When the picker cannot be launched, completing with null clears the in-flight flag and
        // answers the callback at once.
        try {
            open(documentPickerIntent(fileChooserParams.acceptTypes, multiple))
        } catch (_: ActivityNotFoundException) {
            completeFiles(null)
        } catch (_: SecurityException) {
            completeFiles(null)
        } catch (_: IllegalStateException) {
            completeFiles(null)
        }
        return true
    }

    fun completeFiles(result: ActivityResult?) {
        // The in-flight flag stays set even if cancelPendingRequests dropped fileRequest, which
        // blocks a second picker; the late result then finds no request and is dropped.
        if (!documentPickerInFlight) return
        documentPickerInFlight = false
        val request = fileRequest ?: return
        val files = result?.takeIf { it.resultCode == Activity.RESULT_OK && trustedPage() }
            ?.data
            ?.let { selectedDocuments(it, request.multiple) }
        // A valid selection is held for confirmation rather than sent, and anything else answers
        // the page with null.
        if (files == null) finishFiles(null) else pendingFiles = files
    }

    fun respondToFiles(selection: List<Uri>, send: Boolean) {
        // A list from an earlier selection does not match the current instance, so the call is
        // ignored.
        if (pendingFiles !== selection) return
        finishFiles(
            selection.takeIf {
                // The page and every read grant are checked again when sending, and any failure
                // sends null.
                send && trustedPage() && it.all(::hasDocumentReadGrant)
            },
        )
    }

    private fun finishFiles(files: List<Uri>?) {
        val request = fileRequest
        fileRequest = null
        pendingFiles = null
        // fileRequest is cleared before the callback runs, so a second call finds nothing to
        // answer.
        request?.callback?.onReceiveValue(files?.toTypedArray())
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Only a request for exactly audio capture is considered, so a request that also asks for
        // video is denied, and so is one that arrives while a prompt is open.
        if (trustedPage() && request.origin.toString().isCrispAddress() &&
            request.resources.contentEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) &&
            !microphonePromptInFlight
        ) {
            // When the app already holds RECORD_AUDIO, the page is granted audio without a prompt.
            if (microphoneGranted()) {
                grantMicrophone(request)
                return
            }
            val launcher = requestMicrophone ?: run {
                request.deny()
                return
            }
            audioRequest = request
            microphonePromptInFlight = true
            try {
                launcher(RECORD_AUDIO)
            } catch (_: ActivityNotFoundException) {
                completeMicrophone(false)
            } catch (_: SecurityException) {
                completeMicrophone(false)
            } catch (_: IllegalStateException) {
                completeMicrophone(false)
            }
        } else {
            request.deny()
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        if (audioRequest === request) audioRequest = null
    }

    fun completeMicrophone(granted: Boolean) {
        microphonePromptInFlight = false
        // A request cancelled by onPermissionRequestCanceled leaves nothing to answer.
        val request = audioRequest ?: return
        audioRequest = null
        // The page and origin are checked again because the view's URL may have changed while the
        // prompt was open.
        if (granted && microphoneGranted() && trustedPage() &&
            request.origin.toString().isCrispAddress()
        ) {
            grantMicrophone(request)
        } else {
            request.deny()
        }
    }

    private fun grantMicrophone(request: PermissionRequest) {
        microphoneGrantedForView = true
        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }

    private fun microphoneGranted() =
        ContextCompat.checkSelfPermission(context, RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun trustedPage() = view?.url?.isCrispAddress() == true

    private fun cancelPendingRequests() {
        // The audio request is taken out before the files are finished, then denied.
        val pendingAudio = audioRequest
        audioRequest = null
        finishFiles(null)
        pendingAudio?.deny()
    }

    // Accepts the picker result only if every document comes with a read grant.
    private fun selectedDocuments(intent: Intent, multiple: Boolean): List<Uri>? {
        val flags = intent.flags
        // Without the read-grant flag, the whole result is rejected.
        if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) return null
        val files = intent.clipData?.let { clip ->
            if (clip.itemCount == 0 || !multiple && clip.itemCount != 1) return null
            List(clip.itemCount) {
                clip.getItemAt(it).uri ?: return null
            }
        } ?: listOf(intent.data ?: return null)
        if (!files.all(::hasDocumentReadGrant)) return null
        // Duplicates are dropped, so [a, b, a] becomes [a, b].
        return files.distinct()
    }

    /**
     * A URI counts only if it is a content URI with an authority, has no fragment, and this
     * process holds read permission for it.
     */
    private fun hasDocumentReadGrant(uri: Uri): Boolean =
        uri.scheme == "content" && !uri.authority.isNullOrBlank() &&
            uri.fragment == null && context.checkUriPermission(
            uri,
            Process.myPid(),
            Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        ) == PackageManager.PERMISSION_GRANTED
}

/*
 * Creates one CrispChromeClient per application context, feeding it a document-picker launcher and
 * a microphone-permission launcher and closing it when it leaves composition. Also checks
 * addresses with isCrispOrigin and turns file-input accept types into an ACTION_OPEN_DOCUMENT
 * intent.
 */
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
