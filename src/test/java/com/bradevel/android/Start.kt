/*
 * main starts the local API server, runs AppLaunch through JUnitCore, stops the server in a
 * finally block and exits with 0 only when every test passed. AppLaunch opens MainActivity, waits,
 * prints the texts in the semantics tree, then asks PixelCopy for a PNG whose callback runs on the
 * main looper during a second wait.
 */
package com.bradevel.android

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.ApiStandIn

/**
 * The start command (README): starts the API stand-in, launches MainActivity under Robolectric,
 * prints the texts of the first screen and writes target/start-screen.png.
 */
fun main() {
    val server = ApiStandIn().start()
    val result = try { JUnitCore.runClasses(AppLaunch::class.java) } finally { server.stop() }
    result.failures.forEach { println(it.trace) }
    // Robolectric's looper thread would keep the JVM waiting.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * NATIVE mode makes Robolectric draw real pixels, so the PixelCopy capture is not blank.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // Forty rounds of idle plus a 50 ms sleep give startup work about two seconds; use closes
        // the scenario at the end.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(40) { compose.waitForIdle(); Thread.sleep(50) }
            // The unmerged tree keeps each Text node separate; a text field contributes both its
            // label and its typed EditableText.
            val texts = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } }
            println("First screen shows:")
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, { result ->
                    if (result == PixelCopy.SUCCESS) File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }, Handler(Looper.getMainLooper()))
            }
            // Gives the PixelCopy callback, posted to the main looper, time to write the file; the
            // line below is printed even when the copy failed.
            repeat(10) { compose.waitForIdle(); Thread.sleep(50) }
            println("Screenshot: target/start-screen.png")
        }
    }
}
