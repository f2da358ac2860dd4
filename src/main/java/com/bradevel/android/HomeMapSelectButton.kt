/*
 * Provides a close icon button, shown inside an animated visibility scope, that clears the map's
 * server selection through the injected select callback.
 */
package com.bradevel.android

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class HomeMapSelectButton(
    private val select: (String) -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        IconButton(
            onClick = {
                // An empty id clears the current selection.
                select("")
            },
        ) {
            // A null content description gives the icon no spoken label of its own.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = null,
            )
        }
    }
}
