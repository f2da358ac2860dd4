/*
 * Animates a theme switch as a circular reveal: when `dark` changes, the current window pixels are
 * copied into a bitmap, the theme underneath is flipped, and the old frame is drawn outside a
 * circle that grows from an origin until it covers the view. ThemeTransition owns the animation
 * state and suspends on copyFrame, which wraps the PixelCopy callback in a coroutine. The reveal
 * state is provided through LocalThemeReveal so content below can reach it. Bar icon appearance is
 * reapplied after every composition.
 */
package com.bradevel.android

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.Window
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Reading this outside a ThemeTransition throws, because the default factory calls error.
 */
val LocalThemeReveal = compositionLocalOf<ThemeRevealState> { error("ThemeTransition is required") }

@Composable
internal fun ThemeTransition(window: Window, dark: Boolean, content: @Composable (Boolean) -> Unit) {
    val view = LocalView.current
    val reveal = remember { ThemeRevealState() }
    // The theme actually handed to content; it lags `dark` while the frame is being captured.
    var displayedDark by remember { mutableStateOf(dark) }
    // Non-null only while a reveal is being drawn.
    var snapshot by remember { mutableStateOf<ImageBitmap?>(null) }
    // Rests at 1; runs from 0 to 1 during a reveal.
    val progress = remember { Animatable(1f) }
    // The old theme stays on screen until the reveal is halfway, so the bar icons follow it until then.
    val darkContent by remember { derivedStateOf { if (snapshot != null && progress.value < 0.5f) !displayedDark else displayedDark } }
    // A new `dark` value cancels a running reveal, whose finally clears the overlay before the new
    // effect starts.
    LaunchedEffect(dark, view, window) {
        // Nothing to animate, for example on first composition.
        if (dark == displayedDark) { reveal.running = false; return@LaunchedEffect }
        reveal.running = true
        try {
            // Animations disabled: switch the theme at once.
            if (coroutineContext[MotionDurationScale]?.scaleFactor != 0f) {
                // Captured before displayedDark flips, so the bitmap holds the old theme.
                val next = copyFrame(window, view)
                if (next != null) {
                    // Snapped first so the overlay's first frame has radius 0 and hides the theme
                    // change completely.
                    progress.snapTo(0f)
                    snapshot = next
                    displayedDark = dark
                    // Let the new theme draw one frame under the snapshot before the reveal starts.
                    withFrameNanos {}
                    progress.animateTo(1f, tween(650, easing = FastOutSlowInEasing))
                } else {
                    // Capture failed, so the switch happens without animation.
                    displayedDark = dark
                }
            } else {
                displayedDark = dark
            }
        } finally {
            // Also runs on cancellation, so the overlay never outlives its effect.
            snapshot = null
            reveal.running = false
        }
    }
    SideEffect {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Light bar appearance means dark icons, which suit a light theme.
        controller.isAppearanceLightStatusBars = !darkContent
        controller.isAppearanceLightNavigationBars = !darkContent
    }
    CompositionLocalProvider(LocalThemeReveal provides reveal) {
        Box {
            content(displayedDark)
            snapshot?.let { image ->
                Canvas(Modifier.matchParentSize()) {
                    // Falls back to a point 24dp from the right edge and 48dp down.
                    val origin = reveal.origin ?: Offset(size.width - 24.dp.toPx(), 48.dp.toPx())
                    // Scales the distance to the farthest corner, so at progress 1 the circle
                    // covers the canvas. For example, on 1080x2400 with origin (1000,100),
                    // hypot(1000,2300) is about 2508.
                    val radius = hypot(max(origin.x, size.width - origin.x), max(origin.y, size.height - origin.y)) * progress.value
                    val circle = Path().apply {
                        addOval(Rect(origin.x - radius, origin.y - radius, origin.x + radius, origin.y + radius))
                    }
                    // Draw the old frame everywhere outside the growing circle.
                    clipPath(circle, ClipOp.Difference) {
                        // Stretches the possibly downscaled bitmap back to the canvas size.
                        drawImage(image, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
                    }
                }
            }
        }
    }
}

private suspend fun copyFrame(window: Window, view: View): ImageBitmap? = suspendCancellableCoroutine { cont ->
    val width = view.width
    val height = view.height
    // A detached or unmeasured view gives nothing to copy.
    if (!view.isAttachedToWindow || width <= 0 || height <= 0) { cont.resume(null); return@suspendCancellableCoroutine }
    val location = IntArray(2)
    // PixelCopy reads the window surface, so the source rect must be in window coordinates.
    view.getLocationInWindow(location)
    val source = android.graphics.Rect(location[0], location[1], location[0] + width, location[1] + height)
    // Downscale large frames to keep the copy cheap.
    val scale = min(1f, min(1080f / width, 2160f / height))
    val bitmap = Bitmap.createBitmap((width * scale).roundToInt().coerceAtLeast(1), (height * scale).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    try {
        // The callback runs on the main looper. On failure, or if the caller was cancelled, the
        // bitmap is recycled instead of returned.
        PixelCopy.request(window, source, bitmap, { result ->
            if (cont.isActive && result == PixelCopy.SUCCESS) cont.resume(bitmap.asImageBitmap()) else { bitmap.recycle(); if (cont.isActive) cont.resume(null) }
        }, Handler(Looper.getMainLooper()))
    } catch (_: IllegalArgumentException) {
        // A rejected request still frees the bitmap and reports no frame.
        bitmap.recycle()
        cont.resume(null)
    }
}
