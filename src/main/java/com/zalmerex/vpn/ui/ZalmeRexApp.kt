/*
 * The app's root screen. It collects the model's flows, gives the palette and language from the
 * settings, and shows the sign-in screen while signed out; signed in, the three tabs (home with
 * its node page, the plans, and more with its sections), with checkout over them while an order
 * is open. Browser requests from checkout and the website handoff go to onOpenWebsite, installer
 * requests to onLaunchUpdateInstaller; notices and tunnel failures show as a snackbar, and the
 * update prompt and progress as dialogs. Back closes checkout, the node page or the open section.
 */
package com.zalmerex.vpn.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zalmerex.vpn.GuestCrispActivity
import com.zalmerex.vpn.data.AppLanguage
import com.zalmerex.vpn.data.DarkMode
import java.io.File

/**
 * Rebuilds from the model's state flows on every change, chooses the page in a fixed order of
 * cases, and registers back handlers that match those same cases.
 */
@Composable
fun ZalmeRexApp(
    model: AppModel,
    onRequestVpn: () -> Unit,
    onOpenWebsite: (String) -> Unit,
    onRequestUpdateInstall: () -> Unit,
    onLaunchUpdateInstaller: (File) -> Unit,
) {
    val state by model.state.collectAsState()
    val tunnel by model.tunnel.collectAsState()
    val checkoutView by model.checkoutView.collectAsState()
    val checkoutBrowser by model.checkoutBrowser.collectAsState()
    val websiteBrowser by model.websiteBrowser.collectAsState()
    val progress by model.updateInstallProgress.collectAsState()
    // The long-lived collector gets this State holder rather than the lambda, so it reads the
    // latest callback each time, and a new callback does not restart the collection keyed on the
    // model.
    val launchInstaller = rememberUpdatedState(onLaunchUpdateInstaller)
    LaunchedEffect(model) { collectUpdateInstallerRequests(model, launchInstaller) }
    // Each request opens once: only the call that consumes it opens the page.
    LaunchedEffect(checkoutBrowser) {
        // The effect is keyed on the request itself, so each new request launches it again, and a
        // null value does nothing.
        checkoutBrowser?.let { if (model.consumeCheckoutBrowser(it)) onOpenWebsite(it.url) }
    }
    LaunchedEffect(websiteBrowser) {
        websiteBrowser?.let { if (model.consumeWebsiteBrowser(it)) onOpenWebsite(it.url) }
    }
    // SYSTEM is read again on each recomposition, so the app follows the system setting while it
    // runs.
    val dark = when (state.dark) {
        DarkMode.SYSTEM -> isSystemInDarkTheme()
        DarkMode.LIGHT -> false
        DarkMode.DARK -> true
    }
    val chinese = when (state.language) {
        // Only the language of the first preferred locale counts, so any Chinese locale picks
        // Chinese; no locale gives null and falls back to English.
        AppLanguage.SYSTEM -> LocalConfiguration.current.locales[0]?.language == "zh"
        AppLanguage.CHINESE -> true
        AppLanguage.ENGLISH -> false
    }
    ZalmeRexTheme(state.theme, dark, chinese) {
        val snack = remember { SnackbarHostState() }
        // Translated inside the theme, because tr reads LocalChinese, and only ZalmeRexTheme
        // provides it.
        val notice = state.notice?.let { tr(it) }
        val connectionIssue = tunnel.error?.let { tr(tunnelFailure(it)) }
        // Keyed on the translated texts, so a new notice, a new tunnel error or a language switch
        // restarts the effect and cancels the coroutine that was still running.
        LaunchedEffect(notice, connectionIssue) { showNotice(notice, connectionIssue, snack, model) }
        // Read here because the guest chat is opened from a plain callback, where composition
        // locals cannot be read.
        val context = LocalContext.current
        // Copied into a local val so the checkout branch below can smart-cast it; a delegated
        // property cannot be smart-cast.
        val checkout = checkoutView
        BackHandler(state.session != null && checkout != null) { model.exitCheckout() }
        BackHandler(state.session != null && checkout == null && state.tab == Tab.HOME && state.showNodes) { model.closeNodes() }
        // When the home tab has both the node page and announcements open, this handler and the
        // one above are both enabled. The one registered last takes the back press, which closes
        // announcements first, as the screen shows them over the nodes.
        BackHandler(state.session != null && checkout == null && (state.tab == Tab.MORE || state.service == ServiceSection.NEWS) && state.service != null) {
            // Inside a ticket thread, back returns to the ticket list rather than closing the
            // section, the same as the header's back button in MorePage.
            if (state.service == ServiceSection.TICKETS && state.serviceView.ticketId != null) {
                model.showService(ServiceSection.TICKETS)
            } else {
                model.closeService()
            }
        }
        // The tab bar shows only while signed in and no checkout is open.
        Scaffold(
            containerColor = LocalPalette.current.canvas,
            snackbarHost = { SnackbarHost(snack) },
            bottomBar = { if (state.session != null && checkout == null) TabBar(state.tab, model) },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // The order of the cases matters: signed out comes first, then checkout, then
                // announcements over home before the node page.
                when {
                    // The trailing lambda opens the guest support chat with the current theme,
                    // dark mode and language.
                    state.session == null -> AuthScreen(state, model, onOpenWebsite) { url ->
                        GuestCrispActivity.open(context, url, state.theme, dark, chinese)
                    }
                    checkout != null -> {
                        // The header's back does the same as the system back handler for checkout.
                        PageHeader(tr("订单", "Checkout"), model::exitCheckout)
                        CheckoutScreen(checkout, model, onOpenWebsite)
                    }
                    // Announcements opened from home show over it, and back returns there.
                    state.tab == Tab.HOME && state.service == ServiceSection.NEWS -> MorePage(state, model, onOpenWebsite, onRequestUpdateInstall)
                    state.tab == Tab.HOME && state.showNodes -> {
                        PageHeader(tr("节点", "Nodes"), model::closeNodes) { NodeHeaderActions(state, tunnel, model) }
                        // weight(1f) gives the node list the column's height left under the
                        // header.
                        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) { Nodes(state, tunnel, model) }
                    }
                    state.tab == Tab.HOME -> HomeScreen(state, tunnel, model, onRequestVpn)
                    state.tab == Tab.PLANS -> {
                        // Plans is a top-level tab, so its header has no back button.
                        PageHeader(tr("购买套餐", "Plans"), null) { ReloadButton(model) }
                        PageBody { ServiceEntries(state, model, ServiceSection.PLANS) }
                    }
                    else -> MorePage(state, model, onOpenWebsite, onRequestUpdateInstall)
                }
            }
        }
        // Copied into a local val so the non-null check smart-casts it.
        val running = progress
        if (running != null) {
            // The empty onDismiss, together with the disabled back press and outside tap, keeps
            // the dialog open until progress turns null. The only way out is the cancel button.
            GlassDialog(
                onDismiss = {},
                title = { Text(tr("正在更新", "Updating")) },
                text = {
                    running.percent?.let { Text("$it%") }
                    running.percent?.let { LinearProgressIndicator(progress = { it / 100f }, Modifier.fillMaxWidth()) }
                        ?: LinearProgressIndicator(Modifier.fillMaxWidth())
                },
                dismissButton = if (running.canCancel) {
                    { ActionButton(tr("取消", "Cancel"), model::cancelUpdateInstall) }
                } else {
                    // Without a cancel button the stage cannot be stopped from this dialog.
                    null
                },
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            )
        } else {
            // The update prompt shows only while no install runs, so the two dialogs never stack.
            // Install first dismisses the prompt and then starts the install request.
            state.updatePrompt?.let { prompt ->
                GlassDialog(
                    onDismiss = { model.dismissUpdatePrompt(prompt) },
                    title = { Text(tr("发现新版本 ${prompt.version}", "Version ${prompt.version} is available")) },
                    confirmButton = {
                        ActionButton(tr("安装", "Install"), { model.dismissUpdatePrompt(prompt); onRequestUpdateInstall() })
                    },
                    dismissButton = { ActionButton(tr("稍后", "Later"), { model.dismissUpdatePrompt(prompt) }) },
                )
            }
        }
    }
}

@Composable
private fun TabBar(tab: Tab, model: AppModel) {
    val p = LocalPalette.current
    NavigationBar(containerColor = p.panel) {
        // One item for each Tab entry, in the order of the enum. The when covers every entry, so a
        // new Tab needs its own icon and label here.
        Tab.entries.forEach { entry ->
            val (glyph, label) = when (entry) {
                Tab.HOME -> Glyph.HOME to tr("首页", "Home")
                Tab.PLANS -> Glyph.BAG to tr("套餐", "Plans")
                Tab.MORE -> Glyph.SERVICES to tr("更多", "More")
            }
            NavigationBarItem(
                selected = entry == tab,
                onClick = { model.navigate(entry) },
                icon = { Mark(glyph, size = 22) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
private fun PageHeader(title: String, onBack: (() -> Unit)?, actions: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button shows only when a back action is given.
        onBack?.let { HeaderIconButton(tr("返回", "Back"), Glyph.BACK, it) }
        // The title takes the free width, which pushes the actions to the right edge.
        Text(title, Modifier.weight(1f), color = LocalPalette.current.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        actions()
    }
}

@Composable
private fun ReloadButton(model: AppModel) {
    HeaderIconButton(tr("刷新", "Reload"), Glyph.REFRESH, model::reloadService)
}

/** The section menu with the website, or the open section. */
@Composable
private fun ColumnScope.MorePage(state: AppState, model: AppModel, onOpenWebsite: (String) -> Unit, onRequestUpdateInstall: () -> Unit) {
    val section = state.service
    if (section == null) {
        PageHeader(tr("更多", "More"), null)
        // The menu lists every ServiceSection entry, then the website row.
        PageBody {
            ServiceSection.entries.forEach { entry ->
                MenuRow(entry.icon, tr(entry.label), true) { model.showService(entry) }
            }
            // The website row is disabled while there is no website or one is being opened.
            MenuRow(Glyph.GLOBE, tr("官方网站", "Official website"), state.website != null && !state.openingWebsite, model::openOfficialWebsite)
        }
        // The rest of the function assumes an open section.
        return
    }
    // Inside a ticket thread, back goes to the ticket list; elsewhere it closes the section, which
    // matches the back handler in ZalmeRexApp.
    val back = if (section == ServiceSection.TICKETS && state.serviceView.ticketId != null) {
        { model.showService(ServiceSection.TICKETS) }
    } else {
        model::closeService
    }
    // Only these four sections get a reload button in the header.
    val reloadable = section in setOf(ServiceSection.ORDERS, ServiceSection.TRAFFIC, ServiceSection.NEWS, ServiceSection.TICKETS)
    PageHeader(tr(section.label), back) { if (reloadable) ReloadButton(model) }
    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
        when (section) {
            ServiceSection.INVITES -> InviteScreen(state, model)
            // The chat's trailing action switches to the ticket section.
            ServiceSection.SUPPORT -> CrispChatScreen(
                rememberCrispChatSession(state.session ?: Unit, state.crisp, onOpenWebsite),
                onOpenWebsite,
            ) { model.showService(ServiceSection.TICKETS) }
            ServiceSection.SETTINGS -> PageBody {
                SettingsPanel(state, model)
                Panel(Modifier.fillMaxWidth()) {
                    SectionTitle(tr("应用更新", "App update"))
                    // A check by hand keeps the update it finds without a prompt (withUpdateResult): it installs from here.
                    state.update?.let { update ->
                        Hint(tr("发现新版本 ${update.version}", "Version ${update.version} is available"))
                        // Shown only while the model holds an update.
                        ActionButton(tr("安装", "Install"), onRequestUpdateInstall, Modifier.fillMaxWidth().padding(top = 8.dp))
                    }
                    // Disabled while a check runs, and its label shows that a check is running, so
                    // a second check cannot start.
                    ActionButton(
                        if (state.checkingUpdate) tr("正在检查…", "Checking…") else tr("检查更新", "Check for updates"),
                        model::checkUpdate,
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !state.checkingUpdate,
                        glyph = Glyph.REFRESH,
                    )
                }
            }
            ServiceSection.ACCOUNT -> PageBody { Account(state, model) }
            ServiceSection.TICKETS -> PageBody { Tickets(state, model) }
            else -> PageBody { ServiceEntries(state, model, section) }
        }
    }
}

@Composable
private fun MenuRow(glyph: Glyph, label: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled row still shows, but it does not react to taps.
    Panel(Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            TileIcon(glyph)
            SectionTitle(label, Modifier.weight(1f))
            Mark(Glyph.ARROW, tint = LocalPalette.current.secondary, size = 18)
        }
    }
}

/**
 * The open section's entries: plans with their prices and a buy button (those offering more data
 * first when the plan attention asks for it), orders that open in checkout, tickets that open
 * their thread, and plain rows for the rest.
 */
@Composable
private fun ServiceEntries(state: AppState, model: AppModel, section: ServiceSection) {
    val view = state.serviceView
    if (view.loading) Busy()
    view.issue?.let { InlineError(tr(it)) }
    // The empty block shows only when nothing is loading and no error is shown, so it never stands
    // next to the spinner or the error.
    if (!view.loading && view.issue == null && view.entries.isEmpty()) {
        EmptyBlock(section.icon, tr("暂无内容", "Nothing here yet"), tr("稍后刷新再看看。", "Reload later to check again."))
    }
    // With no quota the limit is 0.
    val limit = state.quota?.limitBytes ?: 0L
    val entries = if (section == ServiceSection.PLANS && state.preferLargerPlans) {
        // The sort is stable and true sorts above false, so plans offering more data come first
        // and each group keeps its order; for example A (no), B (yes), C (yes) become B, C, A. An
        // entry with no plan counts as false.
        view.entries.sortedByDescending { it.plan?.offersMoreDataThan(limit) == true }
    } else {
        view.entries
    }
    entries.forEach { entry ->
        val open: (() -> Unit)? = when {
            section == ServiceSection.ORDERS && entry.orderNumber != null -> { { model.openCheckoutOrder(entry.orderNumber) } }
            section == ServiceSection.TICKETS && entry.id != null -> { { model.openTicket(entry.id) } }
            else -> null
        }
        Panel(if (open != null) Modifier.fillMaxWidth().clickable(onClick = open) else Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank title, date or detail is left out, not drawn as an empty line.
                if (entry.title.isNotBlank()) SectionTitle(entry.title, Modifier.weight(1f))
                entry.badge?.let { Tag(tr(it)) }
            }
            if (entry.date.isNotBlank()) Hint(entry.date, Modifier.padding(top = 4.dp))
            if (entry.detail.isNotBlank()) Text(entry.detail, Modifier.padding(top = 6.dp), color = LocalPalette.current.text, fontSize = 14.sp, lineHeight = 20.sp)
            entry.plan?.let { plan ->
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    plan.dataGb?.let { Tag(tr("$it GB 流量", "$it GB of data")) }
                }
                // One line for each price, with the period label and the amount.
                plan.prices.forEach { Hint(tr(it.period.label) + "  " + it.amount, Modifier.padding(top = 4.dp)) }
                // The buy button passes the whole entry, not only its plan.
                ActionButton(tr("购买", "Buy"), { model.openCheckout(entry) }, Modifier.fillMaxWidth().padding(top = 8.dp), glyph = Glyph.BAG)
            }
        }
    }
}

/** The ticket list with a new-ticket form, or one ticket's thread with reply and close. */
@Composable
private fun Tickets(state: AppState, model: AppModel) {
    val view = state.serviceView
    val ticketId = view.ticketId
    // The inputs clear once the reloaded list or thread has another entry.
    var subject by remember(view.entries.size) { mutableStateOf("") }
    // message backs both the new-ticket body and the reply box, and the key is only the entry
    // count, so a draft stays when a view with the same count opens.
    var message by remember(view.entries.size) { mutableStateOf("") }
    // The list view shows the form above the list, then returns before the thread controls.
    if (ticketId == null) {
        Panel(Modifier.fillMaxWidth()) {
            SectionTitle(tr("新建工单", "New ticket"))
            GlassTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text(tr("主题", "Subject")) }, singleLine = true, enabled = !view.loading)
            GlassTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { Text(tr("内容", "Message")) }, enabled = !view.loading)
            // The button is disabled while loading, so a ticket cannot be submitted twice while a
            // request is running.
            ActionButton(tr("提交工单", "Create ticket"), { model.createTicket(subject, message) }, Modifier.fillMaxWidth().padding(top = 8.dp), !view.loading, Glyph.SEND)
        }
        ServiceEntries(state, model, ServiceSection.TICKETS)
        return
    }
    ServiceEntries(state, model, ServiceSection.TICKETS)
    // Reply and close appear only when the thread view allows them, and both are disabled while
    // loading.
    if (view.canReply) {
        GlassTextField(message, { message = it }, Modifier.fillMaxWidth(), label = { Text(tr("回复", "Reply")) }, enabled = !view.loading)
        ActionButton(tr("发送回复", "Send reply"), { model.replyTicket(ticketId, message) }, Modifier.fillMaxWidth(), !view.loading, Glyph.SEND)
    }
    if (view.canClose) {
        ActionButton(tr("关闭工单", "Close ticket"), { model.closeTicket(ticketId) }, Modifier.fillMaxWidth(), !view.loading, Glyph.CLOSE)
    }
}
