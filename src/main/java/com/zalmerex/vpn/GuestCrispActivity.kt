/*
 * Opens a guest support chat in its own screen. The companion's open passes the address through
 * crispChatAddress and packs it into an intent with theme, dark-mode and language extras. onCreate
 * checks the address again and reads those extras, falling back to defaults when they are missing.
 * It runs only in the guest_chat process with a separate WebView data directory. It then styles
 * the system bars and hands everything to a Compose shell that can close the screen or open an
 * external page.
 */
package com.zalmerex.vpn

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.zalmerex.vpn.data.ThemeChoice
import com.zalmerex.vpn.ui.GuestCrispShell
import com.zalmerex.vpn.ui.crispChatAddress

class GuestCrispActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_URL = "guest_chat.url"
        private const val EXTRA_THEME = "guest_chat.theme"
        private const val EXTRA_DARK = "guest_chat.dark"
        private const val EXTRA_CHINESE = "guest_chat.chinese"

        // The suffix can only be set before any WebView is created in this process.
        private val guestWebViewReady by lazy {
            try {
                WebView.setDataDirectorySuffix("guest_crisp")
                true
            } catch (e: IllegalStateException) {
                false
            }
        }

        fun open(context: Context, url: String, theme: ThemeChoice, dark: Boolean, chinese: Boolean) {
            // When crispChatAddress yields null, the request is dropped silently and no activity
            // starts.
            val safeUrl = crispChatAddress(url)?.toASCIIString() ?: return
            val intent = Intent(context, GuestCrispActivity::class.java)
                .putExtra(EXTRA_URL, safeUrl)
                .putExtra(EXTRA_THEME, theme.name)
                .putExtra(EXTRA_DARK, dark)
                .putExtra(EXTRA_CHINESE, chinese)
            // Starting an activity from a non-Activity context needs NEW_TASK, because there is no
            // existing task to join.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra goes through crispChatAddress again, so an intent not built by open still gets
        // the same treatment.
        val url = crispChatAddress(intent.getStringExtra(EXTRA_URL))?.toASCIIString()
        if (url == null) {
            finish()
            return
        }
        val configuration = resources.configuration
        // Without the extra, the language comes from the first configured locale, so a zh locale
        // selects the Chinese text.
        val chinese = intent.getBooleanExtra(
            EXTRA_CHINESE,
            configuration.locales[0]?.language == "zh",
        )
        // The guest chat only runs in its own process with a separate WebView data directory.
        if (Application.getProcessName() != "$packageName:guest_chat" ||
                !guestWebViewReady
        ) {
            // Because the condition short-circuits, guestWebViewReady is only evaluated inside the
            // guest process, so the main process never sets the suffix.
            Toast.makeText(
                this,
                if (chinese) "在线客服暂不可用。" else "Live chat is unavailable.",
                Toast.LENGTH_SHORT,
            ).show()
            finish()
            return
        }
        // A missing or unknown theme name falls back to MINT rather than failing.
        val theme = intent.getStringExtra(EXTRA_THEME)
            ?.let { saved -> ThemeChoice.entries.firstOrNull { it.name == saved } }
            ?: ThemeChoice.MINT
        // Without the extra, dark follows the system night mode taken from uiMode.
        val dark = intent.getBooleanExtra(
            EXTRA_DARK,
            configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES,
        )
        enableEdgeToEdge()
        // The light-appearance flags are the inverse of dark, so the bar icons stay readable
        // against the background.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
        setContent {
            GuestCrispShell(
                url = url,
                theme = theme,
                dark = dark,
                chinese = chinese,
                onClose = ::finish,
                onOpenExternal = { target ->
                    openHttpsPage(target) {
                        // This is the block handed to openHttpsPage, and it shows a toast whose
                        // language follows the chinese flag.
                        Toast.makeText(
                            this,
                            if (chinese) {
                                "没有可处理此操作的应用。"
                            } else {
                                "No app is available for this action."
                            },
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                },
            )
        }
    }

}
