/*
 * The start launcher: starts the app as Android would, under Robolectric (its host here), against
 * the account stand-in. It opens MainActivity, lets it run until the screen settles, takes the
 * user's steps from -Dstart.steps (";"-separated: "tap:TEXT", "type:FIELD=TEXT", "back",
 * "mail:FIELD=EMAIL" types the newest code the stand-in mailed to EMAIL, "restart", and
 * "vpn:allow" or "vpn:deny" for the system's VPN consent dialog). An activity of the app that it
 * asks Android to open starts as Android starts it; any other (the browser) is printed with the
 * address it opens. It prints the texts on the screen and the address each web page loaded, and
 * saves target/start-screen.png where Robolectric's native graphics load (x86_64). Run by the
 * README's start command.
 */
package com.zalmerex.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import com.zalmerex.vpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(StartApp.Host::class)
class StartApp {
    class Host(type: Class<*>) : RobolectricTestRunner(type.also {
        if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
    })

    init {
        AccountService.start()
    }

    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    private val started = mutableListOf<ActivityController<Activity>>()

    /** What [from] asked Android to open: the app's own activities start, others are printed. */
    private fun open(from: Activity) {
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: return
            if (intent.component?.packageName == from.packageName) {
                started += AppHost.startActivity(intent)
                AppHost.settle(screen)
            } else {
                println("opened: ${intent.action ?: intent.component?.className} ${intent.dataString.orEmpty()}")
            }
        }
    }

    private fun activities(running: ActivityScenario<MainActivity>): List<Activity> {
        lateinit var main: Activity
        running.onActivity { main = it }
        return listOf(main) + started.map { it.get() }
    }

    @Test
    fun start() {
        var running: ActivityScenario<MainActivity> = screen.activityRule.scenario
        AppHost.settle(screen)
        System.getProperty("start.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            println("> $step")
            val argument = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "tap" -> AppHost.tap(screen, argument)
                "type" -> AppHost.type(screen, argument.substringBefore('='), argument.substringAfter('='))
                "vpn" -> running.onActivity { AppHost.answerVpnConsent(screen, it, argument == "allow") }
                "back" -> {
                    running.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    AppHost.settle(screen)
                }
                "mail" -> AppHost.type(screen, argument.substringBefore('='), AccountService.inbox(argument.substringAfter('=')).last())
                "restart" -> running = AppHost.restart(screen, running)
            }
            // A finished activity of the app is destroyed, as Android does.
            started.removeAll { it.get().isFinishing.also { finished -> if (finished) it.pause().stop().destroy() } }
            activities(running).forEach(::open)
        }
        println(AppHost.texts(screen).joinToString("\n"))
        activities(running).flatMap(AppHost::webViews).forEach { println("web page: ${shadowOf(it).lastLoadedUrl}") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            running.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/start-screen.png")
        }
    }
}
