/*
 * The host's part that Android does for a running app and Robolectric leaves out: a service the
 * app starts (startService / startForegroundService) is created once and gets each start command,
 * and is destroyed when it stops itself or is stopped. The system's screens the app hands work to
 * (the unknown-sources setting, the package installer) are there as system apps export them.
 * settle lets the clock, the main looper and these services run until the screen stops changing,
 * texts reads what the screen shows, tap and type are the user's touches, answerVpnConsent and
 * answerSystemScreen the user's answers on the system's screens, startActivity starts an activity
 * of the app that it asked Android to start, and webViews finds the web pages it shows.
 */
package com.zalmerex.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.zalmerex.vpn.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

object AppHost {
    private var application: Application? = null
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var clockOf: ComposeTestRule? = null
    private var clockAt = 0L

    /**
     * A new app process for a new Application, as Robolectric makes one for each test: the
     * view-model factory that Android keeps once per process, holding its Application, starts anew.
     */
    fun startProcess() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun deliverServices() {
        val current = RuntimeEnvironment.getApplication()
        if (application !== current) {
            running.clear()
            systemScreens(current)
        }
        application = current
        val host = shadowOf(current)
        // A service that stopped itself is gone before the next start comes, which creates it anew.
        running.entries.removeAll { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
        }
        while (true) {
            val intent = host.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val service = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = host.nextStoppedService ?: break
            intent.component?.className?.let { running.remove(it)?.destroy() }
        }
    }

    /** The running service of [type], as the system holds it to call what the system calls (a revoke). */
    fun <T : Service> service(type: Class<T>): T? = type.cast(running[type.name]?.get())

    /** The device's clock runs: SystemClock, which Robolectric holds still, catches up with the real time passed. */
    private fun passTime(screen: ComposeTestRule) {
        val now = System.nanoTime()
        if (clockOf === screen) {
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - clockAt))
            screen.mainClock.advanceTimeBy((now - clockAt) / 1_000_000)
        }
        clockOf = screen
        clockAt = now
    }

    private fun systemScreens(application: Application) {
        val packages = shadowOf(application.packageManager)
        listOf(
            ComponentName("com.android.settings", "com.android.settings.Settings\$ManageAppExternalSourcesActivity") to
                IntentFilter(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { addDataScheme("package") },
            ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart") to
                IntentFilter(Intent.ACTION_INSTALL_PACKAGE, "application/vnd.android.package-archive").apply { addDataScheme("content") },
        ).forEach { (component, filter) ->
            packages.installPackage(PackageInfo().apply {
                packageName = component.packageName
                applicationInfo = ApplicationInfo().apply { packageName = component.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
            })
            packages.addActivityIfNotPresent(component).exported = true
            packages.addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /**
     * The user's answer on the system screen that [activity] started for a result, which it returns:
     * on the unknown-sources setting, allowed means the app may install packages from then on, as
     * the system records it; on the package installer, the update installed or not.
     */
    fun answerSystemScreen(screen: ComposeTestRule, activity: Activity, allow: Boolean): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no system screen is open")
        if (allow && started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        }
        screen.runOnUiThread {
            shadowOf(activity).receiveResult(started.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        settle(screen)
        return started.intent
    }

    /** Runs the app until the screen's texts stay the same for half a second, 20 s at most. */
    fun settle(screen: ComposeTestRule) {
        var last: List<String>? = null
        var still = 0
        repeat(400) {
            passTime(screen)
            deliverServices()
            screen.waitForIdle()
            val now = texts(screen)
            if (now == last) {
                if (++still == 10) return
            } else {
                still = 0
                last = now
            }
            Thread.sleep(50)
        }
    }

    fun texts(screen: ComposeTestRule): List<String> =
        screen.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                    node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }
            }

    /**
     * Taps the first control that shows [text] or is labelled so (an icon), inside the dialog or its
     * menus while a dialog is open (as only their controls can be touched), scrolled into view where
     * it scrolls, then lets the app settle.
     */
    fun tap(screen: ComposeTestRule, text: String) {
        val modal = screen.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()
        val reachable = if (modal) hasAnyAncestor(isDialog() or isPopup()) else SemanticsMatcher("any node") { true }
        val control = screen.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction() and reachable).onFirst()
        runCatching { control.performScrollTo() }
        control.performClick()
        settle(screen)
    }

    /**
     * The system's VPN consent dialog, which [activity] started for a result, answered as the user
     * chooses: allowed, the consent is held from then on (VpnService.prepare answers null) and the
     * activity gets RESULT_OK; refused, it gets RESULT_CANCELED.
     */
    fun answerVpnConsent(screen: ComposeTestRule, activity: Activity, allow: Boolean) {
        if (allow) ShadowVpnService.setPrepareResult(null)
        answerSystemScreen(screen, activity, allow)
    }

    /**
     * Starts an activity the app asked Android to start, as Android does: in the process its manifest
     * names (here this one, under that name while the activity is created), up to resumed.
     */
    fun startActivity(intent: Intent): ActivityController<Activity> {
        val host = RuntimeEnvironment.getApplication()
        val info = host.packageManager.getActivityInfo(requireNotNull(intent.component), 0)
        val process = Application.getProcessName()
        ShadowApplication.setProcessName(info.processName)
        try {
            @Suppress("UNCHECKED_CAST")
            return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
        } finally {
            ShadowApplication.setProcessName(process)
        }
    }

    /** The web views [activity] shows: here the address each loaded is what a user sees of its page. */
    fun webViews(activity: Activity): List<WebView> = webViews(activity.window.decorView)

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Types [text] into the first field whose label shows [field], then lets the app settle. */
    fun type(screen: ComposeTestRule, field: String, text: String) {
        screen.onAllNodes(hasSetTextAction() and hasText(field, substring = true)).onFirst().performTextInput(text)
        settle(screen)
    }

    /** Ends the app's running activity and starts it again; returns the new one's scenario. */
    fun restart(screen: ComposeTestRule, running: ActivityScenario<*>): ActivityScenario<MainActivity> {
        running.close()
        return ActivityScenario.launch(MainActivity::class.java).also { settle(screen) }
    }
}
