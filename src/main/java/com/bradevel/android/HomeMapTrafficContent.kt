/*
 * Wraps TrafficCard as animated visibility content and passes through whether the card renders in
 * its compact form.
 */
package com.bradevel.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal class HomeMapTrafficContent(
    private val compactTraffic: Boolean,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        TrafficCard(
            compact = compactTraffic,
        )
    }
}
