package com.bradevel.android

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowVpnService
import standin.ApiStandIn

/** Starts the API stand-in on 127.0.0.1:443 for each test class; stubs/hosts points the app's names at it. */
abstract class StandInTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Lifecycle keeps its first Application in a static factory; each test has a new one. */
    @Before
    fun forgetOldApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The user has allowed this app's VPN before.
        ShadowVpnService.setPrepareResult(null)
    }

    fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@example.com"

    /** An account with a stored session, as a sign-in on this installation leaves it. */
    fun storeSession(email: String = newEmail(), password: String = "correct horse") = kotlinx.coroutines.runBlocking {
        server.addAccount(email, password)
        Backend(app).login(email, password)
        email
    }

    /** Idles the main looper between real waits, so replies from the IO threads reach the UI. */
    fun ComposeTestRule.waitFor(timeout: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(50)
        }
    }

    fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
        waitFor(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        lateinit var server: ApiStandIn

        @JvmStatic @BeforeClass fun startStandIn() { server = ApiStandIn().start() }

        @JvmStatic @AfterClass fun stopStandIn() { server.stop() }
    }
}
