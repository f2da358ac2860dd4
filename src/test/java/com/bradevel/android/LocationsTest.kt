/*
 * Exercises the Locations tab on a signed-in MainActivity: search text filters countries, a
 * country row expands to show its cities, and picking a city starts the tunnel for that server.
 * Screen waits go through waitForText, and the final settle advances the main looper until a
 * service start has been requested.
 */
package com.bradevel.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationsTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = stopTunnel()

    @Test
    fun searchFiltersGroupsExpandAndPickConnectsFromHome() {
        storeSession()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Quick connect")
            compose.onNodeWithText("Locations").performClick()
            compose.waitForText("Search locations")
            val search = compose.onNode(hasSetTextAction())
            // "united" matches both United Kingdom and United States but not Germany.
            search.performTextInput("united")
            compose.waitForText("United Kingdom")
            compose.onNodeWithText("United States").assertExists()
            compose.onNodeWithText("Germany").assertDoesNotExist()
            search.performTextReplacement("zzz")
            compose.waitForText("No matching locations")
            // A city search lists its country collapsed, so Stockholm appears only after Sweden is
            // tapped.
            search.performTextReplacement("stock")
            compose.waitForText("Sweden")
            compose.onNodeWithText("Stockholm").assertDoesNotExist()
            compose.onNodeWithText("Sweden").performClick()
            compose.waitForText("Stockholm")
            compose.onNodeWithText("Stockholm").performClick()
            compose.waitForText("Connecting…")
            settle { shadowOf(app).peekNextStartedService() != null }
            // The started tunnel must be for se-sto.
            assertEquals("se-sto", VornTunnel.state.value.serverId)
        }
    }
}
