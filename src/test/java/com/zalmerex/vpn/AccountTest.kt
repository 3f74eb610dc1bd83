/*
 * Drives the account flows end to end through the real screens with the helpers inherited from
 * AppTest, against the AccountService stub from com.zalmerex.stubs. Each test sets up its user,
 * then taps and types by visible label and checks the texts that appear. The stub's users,
 * sessions, invite codes and mail inbox are shared objects, so tests lock AccountService while
 * changing its collections and put back any flag they set, even when the test fails.
 */
package com.zalmerex.vpn

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import com.zalmerex.stubs.AccountService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Start, sign-in, registration, password reset, sign-out and settings, through the screens. */
class AccountTest : AppTest() {
    @Test
    fun aSavedSessionComesBackAfterARestartUntilTheServiceEndsIt() {
        // signIn hands back the stub's user object, which the cleanup below finds again by
        // identity.
        val user = signIn()
        restart()
        shows("Home", "More")
        // Ending the stored session on the service side is what makes the second restart land on
        // sign-in; === removes only the sessions holding this exact user object.
        synchronized(AccountService) { AccountService.sessions.values.removeAll { it === user } }
        restart()
        shows("Sign in", "Forgot password?")
    }

    @Test
    fun signInRefusesAMalformedEmailAndAWrongPassword() {
        val user = newUser()
        settle()
        type("Email", user.email.substringBefore('@'))
        type("Password", user.password)
        // An email with no domain keeps the button disabled, so no request is sent.
        control("Sign in").assertIsNotEnabled()
        // The second half completes the address typed above, while the password stays one
        // character short, so only the password is wrong at the first attempt.
        type("Email", "@" + user.email.substringAfter('@'))
        type("Password", user.password.dropLast(1))
        tap("Sign in")
        shows("The email or password is incorrect.")
        // Adding the missing last character gives the full password, and the same fields now sign
        // in.
        type("Password", user.password.takeLast(1))
        tap("Sign in")
        shows("Home", "More")
    }

    @Test
    fun signOutFromTheAccountPageFillsInTheRememberedLoginUntilUnticked() {
        val user = newUser()
        settle()
        type("Email", user.email)
        type("Password", user.password)
        tap("Remember password")
        tap("Sign in")
        tap("More")
        tap("My account")
        tap("Sign out")
        // Sign out is tapped twice before the sign-in screen shows.
        tap("Sign out")
        // The remembered password is shown masked, with one bullet for each of its characters.
        shows("Forgot password?", user.email, "•".repeat(user.password.length))
        tap("Remember password")
        // With the box unticked, the remembered email must be gone after a restart.
        restart()
        assertFalse(user.email in texts())
    }

    @Test
    fun registrationAsksForTheCodesTheServiceRequiresAndSendsACodeOncePerMinute() {
        val inviter = newUser()
        // The creation time is given in seconds, as the stub stores it.
        val invite = AccountService.InviteCode(inviter.id, inviter.id, "INVITE${inviter.id}", System.currentTimeMillis() / 1000)
        synchronized(AccountService) { AccountService.inviteCodes += invite }
        val email = "new${inviter.id}@example.com"
        // The flag makes the stub require an invite code, which the form shows as a required
        // field; the finally block clears it again so later tests do not see it.
        AccountService.inviteForce = true
        try {
            settle()
            tap("Need an account? Register.")
            type("Email", email)
            tap("Send code")
            shows("Verification code sent")
            tap("Got it")
            // The button counts the minute down in seconds while the clock runs on.
            val countdown = SemanticsMatcher("a countdown") { node ->
                node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text.matches("\\d+s".toRegex()) }
            }
            // While the minute runs, the send button carries a label such as "59s" and must be
            // disabled.
            screen.onAllNodes(hasClickAction() and countdown).onFirst().assertIsNotEnabled()
            // Both the main looper and the Compose test clock are moved past the minute before the
            // button is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            screen.mainClock.advanceTimeBy(1_000)
            settle()
            control("Send code").assertIsEnabled()
            // The code is taken from the stub's inbox, the last one mailed to this address.
            type("Code", AccountService.inbox(email).last())
            type("Password", "secret123")
            type("Confirm password", "secret123")
            type("Invite code (required)", invite.code)
            tap("Create account")
        } finally {
            AccountService.inviteForce = false
        }
        shows("Home", "More")
        // The new account must be linked to the user who owns the invite code.
        assertEquals(inviter.id, AccountService.users.single { it.email == email }.invitedBy)
    }

    @Test
    fun resetPasswordTakesOnlyTheMailedCodeAndTheNewPasswordSignsIn() {
        val user = newUser()
        settle()
        tap("Forgot password?")
        type("Email", user.email)
        tap("Send code")
        tap("Got it")
        val code = AccountService.inbox(user.email).last()
        // One digit short, the code must be refused.
        type("Code", code.dropLast(1))
        type("New password", "renewed123")
        type("Confirm password", "renewed123")
        tap("Reset password")
        shows("Unable to reset your password. Check the code and try again.")
        // The field is found by the text it now holds, and the missing digit is added to it.
        type(code.dropLast(1), code.takeLast(1))
        tap("Reset password")
        shows("Password reset. Sign in with your new password.")
        type("Password", "renewed123")
        tap("Sign in")
        shows("Home", "More")
    }

    @Test
    fun settingsChangeTheWholeAppAtOnceAndAreKeptAcrossStarts() {
        signIn()
        tap("More")
        tap("Settings")
        tap("Violet")
        tap("Dark")
        tap("简体中文")
        // The Chinese labels appear at once on the settings page and in the tab bar.
        shows("系统设置", "首页", "更多")
        restart()
        tap("更多")
        tap("系统设置")
        // After a restart, the Chinese labels of the violet theme, dark mode and Chinese language
        // must still be the selected ones.
        listOf("浅紫", "深色", "简体中文").forEach { control(it).assertIsSelected() }
    }
}
