/*
 * Derives UI values from AppState: whether the current tunnel qualifies for an update check,
 * bilingual Chinese and English text for a service failure, and the next state after an update
 * lookup. Each function returns a new value or a copy and leaves the state it reads unchanged.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.ClientUpdate
import com.zalmerex.vpn.data.ServiceException
import com.zalmerex.vpn.data.ServiceProblem
import com.zalmerex.vpn.tunnel.TunnelPhase
import com.zalmerex.vpn.tunnel.TunnelStatus

/**
 * Returns a target only when there is a session, a selected node and a tunnel connect time, and
 * the app is neither booting nor busy while the tunnel is connected, error-free and on that same
 * node and mode; any missing piece gives null.
 */
internal fun AppState.updateCheckTarget(tunnel: TunnelStatus): UpdateCheckTarget? {
    val activeSession = session ?: return null
    val accountNodeId = selected ?: return null
    val connectedAt = tunnel.connectedSinceElapsedRealtimeMs ?: return null
    val connected = !booting && !busy &&
        tunnel.phase == TunnelPhase.CONNECTED &&
        tunnel.error == null &&
        tunnel.nodeId == accountNodeId &&
        tunnel.mode == mode
    return if (connected) {
        UpdateCheckTarget(activeSession, connectedAt, accountNodeId, mode)
    } else {
        null
    }
}

/**
 * Errors that are not ServiceException, and problems not listed below, fall through to the
 * caller's fallback text.
 */
internal fun serviceProblem(error: Exception, fallback: Copy): Copy =
    when ((error as? ServiceException)?.problem) {
        ServiceProblem.NOT_CONNECTED ->
            Copy("网络暂不可用，请检查网络后重试。", "Network unavailable. Check your connection and retry.")

        ServiceProblem.SIGN_IN_REQUIRED ->
            Copy("登录已失效，请退出后重新登录。", "Your session expired. Sign out and sign in again.")

        ServiceProblem.INVALID_LOGIN ->
            Copy("邮箱或密码不正确。", "The email or password is incorrect.")

        ServiceProblem.CAPTCHA_REQUIRED ->
            Copy("服务方要求在官方网站完成验证。", "Complete verification on the provider’s website.")

        ServiceProblem.RATE_LIMITED ->
            Copy("操作过于频繁，请稍后再试。", "Too many requests. Try again later.")

        ServiceProblem.UNTRUSTED_RESPONSE ->
            Copy("无法验证服务响应，请稍后重试。", "Unable to verify the service response. Try again in a moment.")

        ServiceProblem.INACTIVE_SUBSCRIPTION ->
            Copy("当前账户没有可用套餐。", "This account has no active plan.")

        ServiceProblem.PACKAGE_CONFIGURATION ->
            Copy(
                "此安装包的服务配置无法使用，请重新安装该品牌的有效版本。",
                "The service configuration in this app package is invalid. Reinstall a valid build for this brand."
            )

        ServiceProblem.STORAGE ->
            Copy("设备安全存储不可用。", "Secure storage on this device is unavailable.")

        else -> fallback
    }

/**
 * Applies a remote version without presenting undefined update metadata as definitive. A remote
 * version also receives at most one automatic prompt.
 */
internal fun AppState.withUpdateResult(update: ClientUpdate?, automatic: Boolean): AppState {
    val latestVersion = update?.version
    // With no version there is no known update, so both the stored update and any open prompt are
    // cleared.
    if (latestVersion == null) return copy(update = null, updatePrompt = null)
    // A prompt already open for this same version stays open, and only the stored update is
    // refreshed.
    updatePrompt?.let { prompt ->
        if (prompt.matches(latestVersion)) return copy(update = update)
    }
    // Manual checks, and versions already offered once, store the update but close the prompt. For
    // example, a later automatic result for an already-prompted version is stored without
    // prompting again.
    if (!automatic || offeredUpdatePrompts.any { it.matches(latestVersion) }) {
        return copy(update = update, updatePrompt = null)
    }
    val prompt = UpdatePrompt(latestVersion)
    return copy(
        update = update,
        updatePrompt = prompt,
        offeredUpdatePrompts = offeredUpdatePrompts + prompt
    )
}
