package com.zalmerex.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.zalmerex.stubs.AccountService
import com.zalmerex.stubs.AppHost
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A test of the app as the launcher starts it: MainActivity against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        AccountService.start()
    }

    @get:Rule
    val screen = createAndroidComposeRule<MainActivity>()

    fun settle() = AppHost.settle(screen)

    fun texts() = AppHost.texts(screen)

    fun tap(text: String) = AppHost.tap(screen, text)

    fun type(field: String, text: String) = AppHost.type(screen, field, text)
}
