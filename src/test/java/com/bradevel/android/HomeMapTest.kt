/*
 * Checks the home map screen and the code behind it. The activity test launches MainActivity
 * signed in and waits for the model's origin and server locations. It then works the zoom buttons,
 * taps a server marker at a screen point computed with the same MapCamera the screen starts from,
 * and uses the location search to connect. Two more tests call Geography.local and MapCamera
 * directly with small inputs. The fixed screen size in the config keeps the measured map size, and
 * so the computed tap point, the same on every run.
 */
package com.bradevel.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowRoutedNetwork::class])
class HomeMapTest : StandInTest() {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = stopTunnel()

    /**
     * Maps longitude -180..180 to x 0..1 and latitude 90..-90 to y 0..0.5, dividing both by 360 so
     * degrees scale equally; London at 51.5072, -0.1276 gives about (0.4996, 0.107).
     */
    private fun project(p: MapPoint) = Offset(((p.longitude + 180) / 360).toFloat(), ((90 - p.latitude) / 360).toFloat())

    @Test
    fun homeMapShowsMarkersZoomsSelectsAndOpensSheet() {
        storeSession()
        assertFalse(readLand(app).isEmpty)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var model: VornModel
            scenario.onActivity { model = ViewModelProvider(it)[VornModel::class.java] }
            // Eight server locations are expected once the list and the local origin have loaded.
            compose.waitFor { model.state.value.origin != null && model.state.value.serverLocations.size == 8 }
            compose.onNodeWithText("Automatic location").assertExists()
            compose.onNodeWithText("Not protected").assertExists()
            val locations = model.state.value.serverLocations
            assert(locations.values.all { it.point != null })
            assertEquals(MapLocation("GB", "United Kingdom", "London", MapPoint(51.5072, -0.1276)), locations["gb-lon"])

            val zoomIn = compose.onNodeWithContentDescription("Zoom in")
            val zoomOut = compose.onNodeWithContentDescription("Zoom out")
            // Two steps out reach the smallest zoom, which disables the zoom-out button.
            repeat(2) { zoomOut.performClick(); compose.waitForIdle() }
            zoomOut.assertIsNotEnabled(); zoomIn.assertIsEnabled()
            // From there, six steps in reach the largest zoom.
            repeat(6) { zoomIn.performClick(); compose.waitForIdle() }
            zoomIn.assertIsNotEnabled(); zoomOut.assertIsEnabled()
            // Recentering leaves the largest zoom, so zoom in is enabled again.
            compose.onNodeWithContentDescription("Recenter map").performClick(); compose.waitForIdle()
            zoomIn.assertIsEnabled()

            val map = compose.onNodeWithContentDescription("World map", substring = true)
            val size = map.fetchSemanticsNode().size.toSize()
            // Rebuilds the starting camera, framed on the origin alone and kept in bounds, to turn
            // Warsaw's map position into a tap point on the measured map.
            val camera = MapCamera.frame(project(model.state.value.origin!!.point!!), null, size).bounded(size)
            map.performTouchInput { click(camera.screen(project(locations.getValue("pl-waw").point!!), size)) }
            compose.waitForText("Connect to Warsaw")
            compose.onNodeWithText("PL").assertExists()
            compose.onNodeWithText("Clear selection").performClick()
            compose.waitForText("Quick connect")
            // Opening search from the home screen and picking Tokyo must start the tunnel for
            // jp-tyo and close the search sheet.
            compose.onNodeWithContentDescription("Choose location").performClick()
            compose.waitForText("Search locations")
            compose.onNode(hasSetTextAction()).performTextInput("tokyo")
            compose.onNodeWithText("Japan").performClick()
            compose.waitForText("Tokyo")
            compose.onNodeWithText("Tokyo").performClick()
            compose.waitForIdle()
            settle { shadowOf(app).peekNextStartedService() != null }
            assertEquals("jp-tyo", VornTunnel.state.value.serverId)
            compose.onNodeWithText("Search locations").assertDoesNotExist()
        }
    }

    @Test
    fun localLocationTakesGeoLocationThenServerFieldsThenAliases() {
        val geography = Geography(app)
        val geo = json("country" to "Japan", "countryCode" to "JP", "city" to "Tokyo", "latitude" to 35.0, "longitude" to 139.0)
        assertEquals(MapLocation("JP", "Japan", "Tokyo", MapPoint(35.0, 139.0)),
            geography.local(json("geoLocation" to geo, "countryCode" to "DE", "city" to "Berlin", "latitude" to 1.0, "longitude" to 2.0)))
        assertEquals(MapLocation("GB", "United Kingdom", "London", MapPoint(1.0, 2.0)), geography.local(json("city" to "London", "latitude" to 1.0, "longitude" to 2.0)))
        assertEquals(MapLocation("FR", "France", "Paris", MapPoint(48.8566, 2.3522)), geography.local(json("name" to "Paris")))
        assertEquals(MapLocation("US", "United States", "", null), geography.local(json("name" to "Paris", "countryCode" to "us")))
    }

    @Test
    fun cameraFramesPointsAndStaysInBounds() {
        val view = Size(1000f, 500f)
        // Points at x 0.1 and 0.9 are expected to centre at x 0, across the wrapped edge rather
        // than at 0.5, with zoom 3.
        val both = MapCamera.frame(Offset(0.1f, 0.2f), Offset(0.9f, 0.2f), view)
        assertEquals(0f, both.center.x, 1e-6f)
        assertEquals(0.2f, both.center.y)
        assertEquals(3f, both.zoom, 1e-3f)
        // With only the second point, the camera centres on it at zoom 2.5; with neither point, it
        // is the default camera.
        assertEquals(MapCamera(Offset(0.3f, 0.1f), 2.5f), MapCamera.frame(null, Offset(0.3f, 0.1f), view))
        assertEquals(MapCamera(), MapCamera.frame(null, null, view))
        // An x of 1.1 wraps to 0.1, and y is raised to half the view height divided by width times
        // MIN_ZOOM.
        val bounded = MapCamera(Offset(1.1f, 0f)).bounded(view)
        assertEquals(0.1f, bounded.center.x, 1e-4f)
        assertEquals(500f / 2 / (1000 * MIN_ZOOM), bounded.center.y, 1e-6f)
        // In a view taller than it is wide, y is pinned at 0.25, the middle of the 0..0.5 map
        // height.
        assertEquals(0.25f, MapCamera(Offset(0.5f, 0f), 1f).bounded(Size(100f, 1000f)).center.y)
    }
}
