/*
 * Holds the whole screen state as one immutable value, with a default for every field, so a bare
 * AppState() is a valid start: home tab, login page, rule routing, mint theme, and no session,
 * nodes or issues. New states come from copy() on an old one rather than by mutation. Boolean
 * flags such as booting, busy, refreshing and measuring mark work in progress, while null fields
 * mark data not yet present.
 */
package com.zalmerex.vpn.ui

import com.zalmerex.vpn.data.AccountSession
import com.zalmerex.vpn.data.AppLanguage
import com.zalmerex.vpn.data.ClientUpdate
import com.zalmerex.vpn.data.DarkMode
import com.zalmerex.vpn.data.RegistrationRequirements
import com.zalmerex.vpn.data.RouteMode
import com.zalmerex.vpn.data.SubscriptionStatus
import com.zalmerex.vpn.data.ThemeChoice
import com.zalmerex.vpn.tunnel.TunnelNode

/**
 * As a data class it compares by every field. A prompt added twice to the offeredUpdatePrompts set
 * is kept once.
 */
data class AppState(
    val tab: Tab = Tab.HOME,
    val preferLargerPlans: Boolean = false,
    val showNodes: Boolean = false,
    val authPage: AuthPage = AuthPage.LOGIN,
    val registrationRequirements: RegistrationRequirements? = null,
    val authRequirementsLoading: Boolean = false,
    val authCodeSending: Boolean = false,
    val authCodeSentAt: Long? = null,
    val authCodeSentDialog: Boolean = false,
    val authCaptchaRequired: Boolean = false,
    val booting: Boolean = false,
    val busy: Boolean = false,
    val refreshing: Boolean = false,
    val session: AccountSession? = null,
    val quota: SubscriptionStatus? = null,
    val planAttention: PlanAttention? = null,
    val nodes: List<TunnelNode> = emptyList(),
    val latency: Map<String, Int?> = emptyMap(),
    val measuring: Boolean = false,
    val selected: String? = null,
    val mode: RouteMode = RouteMode.RULE,
    val theme: ThemeChoice = ThemeChoice.MINT,
    val dark: DarkMode = DarkMode.SYSTEM,
    val language: AppLanguage = AppLanguage.SYSTEM,
    val website: String? = null,
    val openingWebsite: Boolean = false,
    val crisp: String? = null,
    val accountIssue: Copy? = null,
    val nodeIssue: Copy? = null,
    val notice: Copy? = null,
    val checkingUpdate: Boolean = false,
    val update: ClientUpdate? = null,
    val updatePrompt: UpdatePrompt? = null,
    val offeredUpdatePrompts: Set<UpdatePrompt> = emptySet(),
    val service: ServiceSection? = null,
    val serviceView: ServiceView = ServiceView(),
    val invite: InviteView = InviteView(),
)
