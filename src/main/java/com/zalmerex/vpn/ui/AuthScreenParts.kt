/*
 * Holds the fixed labels and messages of the auth screen as composable lambdas stored in one
 * object, so each is built once and reused. Each text passes a Chinese and an English string to
 * tr, and none reads state or takes parameters.
 */
package com.zalmerex.vpn.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Members are internal and immutable, so callers in this module share one lambda instance per
 * label.
 */
object AuthScreenParts {

    internal val emailVerificationCodeLabel: @Composable () -> Unit = {
        Text(text = tr("邮箱验证码", "Email verification code"))
    }

    internal val authCodeSentMessage: @Composable () -> Unit = {
        Text(text = tr(
            "已发送验证码，有可能进垃圾邮件箱，请点击这不是垃圾邮件！",
            "Your verification code was sent. If it lands in your spam folder, mark it as not spam."
        ))
    }

    // Content of the "back to sign in" text button: icon tile, gap, label.
    internal val backToSignInContent: @Composable RowScope.() -> Unit = {
        Box(
            modifier = Modifier.size(28.dp).glassPanel(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The tint reads LocalContentColor, so the icon takes the same color the enclosing
            // button gives the label.
            Mark(
                glyph = Glyph.BACK,
                tint = LocalContentColor.current,
                size = 18,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = tr("返回登录", "Back to sign in"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
        )
    }

    internal val emailLabel: @Composable () -> Unit = {
        Text(text = tr("邮箱", "Email"))
    }

    internal val inviteCodeLabel: @Composable () -> Unit = {
        Text(text = tr("邀请码", "Invite code"))
    }

    /**
     * Same Chinese text as the earlier code label but shorter English, so the two differ when
     * English is shown.
     */
    internal val emailCodeLabel: @Composable () -> Unit = {
        Text(text = tr("邮箱验证码", "Email code"))
    }

    /**
     * Only renders the mismatch message; no password comparison happens here.
     */
    internal val passwordMismatchMessage: @Composable () -> Unit = {
        Text(
            text = tr(
                "两次输入的密码不一致。",
                "The passwords do not match."
            )
        )
    }
}
