package com.zalmerex.vpn

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsTheSignInScreen() {
        settle()
        val shown = texts()
        assertTrue(shown.toString(), listOf("ZalmeRex", "Email", "Password", "Sign in", "Forgot password?").all(shown::contains))
    }
}
