/*
 * The guest support chat screen: a header with close and open-in-browser buttons above the same
 * chat CrispChatScreen shows, in the theme and language the sign-in screen passed on.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalmerex.vpn.data.ThemeChoice

/**
 * Every argument comes from the caller, and the screen keeps no state of its own beyond the chat
 * session remembered below.
 */
@Composable
fun GuestCrispShell(
    url: String,
    theme: ThemeChoice,
    dark: Boolean,
    chinese: Boolean,
    onClose: () -> Unit,
    onOpenExternal: (String) -> Unit,
) {
    ZalmeRexTheme(theme, dark, chinese) {
        // Safe-drawing padding keeps the header and the chat clear of the system bars, display
        // cutouts and the on-screen keyboard.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeaderIconButton(tr("关闭", "Close"), Glyph.CLOSE, onClose)
                // Weight 1 lets the title take the width the two 64dp buttons leave, which pushes
                // the browser button to the right edge.
                SectionTitle(tr("在线客服", "Live support"), Modifier.weight(1f))
                // This button always opens the url the screen was given, not whatever page the
                // chat has moved on to since.
                HeaderIconButton(tr("浏览器打开", "Browser"), Glyph.EXTERNAL, { onOpenExternal(url) })
            }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // The same url fills both of the session's first two arguments, and one
                // onOpenExternal handler serves both the session and the chat screen.
                CrispChatScreen(rememberCrispChatSession(url, url, onOpenExternal), onOpenExternal)
            }
        }
    }
}
