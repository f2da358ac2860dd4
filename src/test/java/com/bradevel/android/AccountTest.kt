/*
 * Drives sign-in, registration, verification, password reset, token refresh and sign-out, mostly
 * through MainActivity's Compose UI and sometimes directly through VornModel. UI tests launch the
 * activity, find controls by visible text and wait for texts the app shows. Model tests build a
 * VornModel and pump the main looper until it is idle. Accounts, devices and tokens are set up and
 * read back through the inherited server, and stored records are checked through Vault.
 */
package com.bradevel.android

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest : StandInTest() {
    /**
     * An empty rule, since each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val pw = "correct horse"
    /**
     * Expected error text for a refused verification token.
     */
    private val refused = "Example Connect could not accept this request. Check the details and try again."

    /**
     * Waits for the first screen's text before running block. use closes the activity afterwards.
     */
    private fun launch(first: String = "Sign in", block: () -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText(first); block() }

    private fun only(m: SemanticsMatcher): SemanticsNodeInteraction {
        // Adding isEnabled skips the disabled outgoing form that still renders during a form
        // switch. Waiting for exactly one match gives the animation time to finish.
        val enabled = m and isEnabled()
        compose.waitFor { compose.onAllNodes(enabled).fetchSemanticsNodes().size == 1 }
        // Scrolls the match into view, since both the auth page and the settings list scroll.
        return compose.onNode(enabled).performScrollTo()
    }

    private fun type(label: String, value: String) = only(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * hasClickAction tells a button apart from a title with the same text, such as Create account.
     */
    private fun press(text: String) = only(hasText(text) and hasClickAction()).performClick()
    private fun signIn(email: String, password: String) { type("Email", email); type("Password", password); press("Sign in") }
    private fun session() = Vault(app).read("account.session")

    private fun settle(cond: () -> Boolean) {
        // Polls for up to 10 s, idling the main looper between checks so posted work runs. If the
        // condition is still false after that, the test fails with Timed out.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "Timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Built directly, outside any activity, and used only once its starting flag clears.
     */
    private fun model() = VornModel(app).also { m -> settle { !m.state.value.starting } }
    /**
     * Runs call, waits for busy to clear, and returns the state as it stands after that.
     */
    private fun VornModel.act(call: VornModel.() -> Unit) = state.also { call(); settle { !it.value.busy } }.value

    @Test
    fun signInStoresSessionAndShowsHome() {
        val email = newEmail().also { server.addAccount(it, pw) }
        launch { signIn(email, pw); compose.waitForText("Quick connect") }
        assertNotNull(session()?.optString("accessToken"))
    }

    @Test
    fun wrongPasswordShowsFriendlyText() {
        val email = newEmail().also { server.addAccount(it, pw) }
        launch { signIn(email, "wrong horse"); compose.waitForText("Your session or credentials are invalid.") }
        assertNull(session())
    }

    @Test
    fun deviceLimitShowsLimitText() {
        val email = newEmail().also { server.addAccount(it, pw); server.addDevice(it, "Laptop"); server.addDevice(it, "Tablet") }
        launch {
            signIn(email, pw)
            compose.waitForText("Device limit reached. Remove a registered device to connect.")
            compose.waitForText("Remove a device you no longer use to sign in here.")
        }
    }

    @Test
    fun createAccountMovesToCheckForm() {
        val email = newEmail()
        launch {
            // The first press opens the register form from the login form, and the second press
            // submits it.
            press("Create account"); type("Email", email); type("Password", pw); press("Create account")
            compose.waitForText("Check your email")
            compose.waitForText("Account created. Check your email to verify it.")
        }
        assertNotNull(server.token(email, "verify"))
    }

    @Test
    fun unverifiedLoginIsRefusedUntilLinkVerifies() {
        val email = newEmail().also { server.addAccount(it, pw, verified = false) }
        launch {
            signIn(email, pw); compose.waitForText("Your account does not have access to this action.")
            press("Enter verification token"); press("Resend verification email")
            compose.waitForText("A new verification email is on its way.")
            press("Enter verification token")
            // The token is given inside a full link, so the form has to accept a link as well as a
            // bare token.
            type("Token or link", "https://api.service.example/verify-email?token=${server.token(email, "verify")}")
            press("Verify email"); compose.waitForText("Email verified. You can sign in now.")
            signIn(email, pw); compose.waitForText("Quick connect")
        }
    }

    @Test
    fun resendIssuesNewTokenAndOldOneIsRefused() {
        val email = newEmail()
        val model = model()
        model.act { auth("register", email, pw, "") {} }
        val first = server.token(email, "verify")!!
        model.act { auth("resend-verification", email, "", "") {} }
        val second = server.token(email, "verify")!!
        assertNotEquals(first, second)
        // The first token is refused after a resend. The second works even with surrounding
        // spaces.
        assertEquals(refused, model.act { auth("verify-email", "", "", first) {} }.error)
        assertEquals("Email verified. You can sign in now.", model.act { auth("verify-email", "", "", " $second ") {} }.notice)
    }

    @Test
    fun resetPasswordReplacesOldOne() {
        val email = newEmail().also { server.addAccount(it, pw) }
        launch {
            press("Forgot password?"); type("Email", email); press("Send reset link")
            compose.waitForText("If the account exists, a reset email is on its way.")
            press("Enter reset token")
            type("Token or link", server.token(email, "reset")!!); type("New password", "battery staple")
            press("Reset password"); compose.waitForText("Password changed. Sign in with your new password.")
            // The old password now fails with the invalid-credentials text.
            signIn(email, pw); compose.waitForText("Your session or credentials are invalid.")
            signIn(email, "battery staple"); compose.waitForText("Quick connect")
        }
    }

    @Test
    fun expiredAccessTokenRefreshesOnce() {
        val email = storeSession()
        val model = model()
        val before = session()!!.getString("accessToken")
        server.expireAccessTokens()
        val out = System.out
        // System.out is captured so the refresh requests can be counted from the log, and the log
        // is printed back in finally.
        val log = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
        try {
            model.reload()
            // Three concurrent /me calls on the IO dispatcher race the reload after the tokens
            // expire.
            val emails = runBlocking { List(3) { async(Dispatchers.IO) { model.api.get("/me").value("email") } }.awaitAll() }
            assertEquals(List(3) { email }, emails)
            settle { !model.state.value.busy }
        } finally { System.setOut(out); print(log) }
        assertEquals("" to email, model.state.value.let { it.error to it.email })
        assertNotEquals(before, session()!!.getString("accessToken"))
        // Exactly one refresh request across the reload and the three calls.
        assertEquals(1, Regex("/auth/refresh").findAll(log.toString()).count())
    }

    @Test
    fun signOutClearsSessionAndShowsSignIn() {
        storeSession()
        launch("Quick connect") {
            compose.onNode(hasText("Settings") and hasClickAction()).performClick()
            press("Sign out")
            compose.waitForText("Welcome")
        }
        assertNull(session())
        // The installation record survives sign-out even though the session is gone.
        assertNotNull(Vault(app).read("installation"))
    }
}
