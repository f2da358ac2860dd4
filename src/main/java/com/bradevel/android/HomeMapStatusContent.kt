/*
 * Feeds ProtectionStatus for the map overlay, picking the exit or origin location and choosing a
 * compact layout from the height available.
 */
package com.bradevel.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

internal class HomeMapStatusContent(
    private val isProtected: Boolean,
    private val target: MapServer?,
    private val state: ScreenState,
    private val boxScope: BoxWithConstraintsScope,
    private val dockInset: Float,
    private val vpnExit: State<MapLocation?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Compact mode applies when the box is shorter than the dock inset plus 240 dp. For
        // example, a 100 dp inset makes any height below 340 dp compact.
        ProtectionStatus(
            // While protected, prefer the reported exit location and fall back to the chosen server.
            location = if (isProtected) {
                vpnExit.value
                    ?: target?.location
            } else {
                state.origin
            },
            isProtected = isProtected,
            compact = boxScope.maxHeight < (dockInset + 240f).dp,
        )
    }
}
