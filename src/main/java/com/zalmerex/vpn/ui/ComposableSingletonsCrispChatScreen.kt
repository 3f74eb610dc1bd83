/*
 * Holds one reused composable title asking whether to send files, in two languages.
 */
package com.zalmerex.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$CrispChatScreenKt` {
    internal val `lambda$1880649635`: @Composable () -> Unit = {
        Text(text = tr("发送文件？", "Send files?"))
    }
}
