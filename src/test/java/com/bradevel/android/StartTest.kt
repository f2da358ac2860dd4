/*
 * Two Robolectric tests launch MainActivity against the local API server: with no stored session
 * the sign-in form appears, and with one the app opens on the home screen.
 */
package com.bradevel.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun withoutSessionShowsSignInForm() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Sign in")
            compose.onNodeWithText("Email").assertExists()
            compose.onNodeWithText("Create account").assertExists()
        }
    }

    @Test
    fun storedSessionRestoresAccountIntoHome() {
        // Stores the session before the launch, so the activity finds it at startup.
        storeSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Quick connect")
            compose.onNodeWithText("Locations").assertExists()
        }
    }
}
