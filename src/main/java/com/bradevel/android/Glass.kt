/*
 * Gives the UI a frosted-glass look by blurring a painted backdrop behind translucent panels and
 * fields. GlassScene paints the theme background into a haze source and publishes that source's
 * state through LocalGlassState. Modifier.glass reads the state and draws a blurred, tinted copy
 * of what the source painted. GlassPanel puts glass on a clipped, transparent Surface, and
 * glassFieldColors gives text fields matching translucent containers. Glass only blurs inside
 * GlassScene's content; anywhere else the local is null.
 */
package com.bradevel.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

/**
 * The null default is how glass tells that no GlassScene encloses it.
 */
internal val LocalGlassState = compositionLocalOf<HazeState?> { null }

@Composable
internal fun GlassScene(content: @Composable () -> Unit) {
    // The source and every effect must share this one state, so it is remembered across
    // recompositions.
    val state = rememberHazeState()
    val scheme = MaterialTheme.colorScheme

    // Text placed directly in the scene sits on the painted background, so it takes onBackground
    // as its default color.
    CompositionLocalProvider(
        LocalGlassState provides state,
        LocalContentColor provides scheme.onBackground,
    ) {
        Box {
            // The Canvas comes before content in the Box, so it is drawn beneath it. Because of
            // matchParentSize it fills the Box without changing its size, which the content alone
            // sets.
            Canvas(
                modifier = Modifier
                    .matchParentSize()
                    .hazeSource(state),
            ) {
                drawRect(scheme.background)
            }
            content()
        }
    }
}

@Composable
internal fun Modifier.glass(
    color: Color = MaterialTheme.colorScheme.surfaceContainer,
): Modifier {
    // Without a surrounding GlassScene there is nothing to blur, so fall back to a plain tinted fill.
    val tinted = color.copy(alpha = 0.86f)
    val hazeState = LocalGlassState.current ?: return background(tinted)
    // The blurred layer gets a lighter 0.66 tint, while the 0.86 tinted color is only the fallback
    // tint for when Haze cannot blur. A noiseFactor of 0 adds no grain.
    return hazeEffect(
        state = hazeState,
        style = HazeStyle(
        backgroundColor = MaterialTheme.colorScheme.background,
        tint = HazeTint(color.copy(alpha = 0.66f)),
        blurRadius = 16.dp,
        noiseFactor = 0f,
        fallbackTint = HazeTint(tinted),
    ),
    )
}

@Composable
internal fun GlassPanel(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.large,
    color: Color = MaterialTheme.colorScheme.surfaceContainer,
    content: @Composable () -> Unit,
) {
    val border = BorderStroke(
        width = 1.dp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
    )
    // The clip comes before glass so the blur stays inside the shape. The transparent color and
    // zero elevations keep the Surface from painting over the glass or adding a shadow.
    Surface(
        modifier = modifier
            .clip(shape)
            .glass(color),
        shape = shape,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = border,
    ) {
        content()
    }
}

@Composable
internal fun glassFieldColors(): TextFieldColors {
    val scheme = MaterialTheme.colorScheme
    // Containers are 0.78 opaque when enabled and 0.34 when disabled. The indicator is transparent
    // except when focused or in error, so only those states show an underline.
    return TextFieldDefaults.colors(
        focusedTextColor = scheme.onSurface,
        unfocusedTextColor = scheme.onSurface,
        disabledTextColor = scheme.onSurface.copy(alpha = 0.48f),
        errorTextColor = scheme.onSurface,
        focusedContainerColor = scheme.surfaceContainer.copy(alpha = 0.78f),
        unfocusedContainerColor = scheme.surfaceContainer.copy(alpha = 0.78f),
        disabledContainerColor = scheme.surfaceContainer.copy(alpha = 0.34f),
        errorContainerColor = scheme.errorContainer,
        focusedIndicatorColor = scheme.primary,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = scheme.error,
    )
}
