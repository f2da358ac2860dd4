/*
 * Draws the animated title row of the map screen from a title, subtitle and flag triple. The row
 * holds an optional country flag beside a column with the title and, when present, a subtitle.
 * Each instance is a composable function object, so it can be passed wherever content taking an
 * animation scope and the triple is expected.
 */
package com.bradevel.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class HomeMapRowContent(
    private val isProtected: Boolean,
    private val colors: ColorScheme,
) : @Composable (AnimatedContentScope, Triple<String, String, String?>) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        texts: Triple<String, String, String?>,
    ) {
        // A null third element means no flag, and the row then starts with the text column.
        val (title, subtitle, flag) = texts
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (flag != null) {
                CountryFlag(flag)
            }
            Column {
                // The title switches to the primary colour while protected and to onSurface
                // otherwise.
                Text(
                    text = title,
                    modifier = Modifier.semantics {
                        // A polite live region lets accessibility services announce title changes
                        // without interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                    color = if (isProtected) colors.primary else colors.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Blank subtitles, including whitespace-only ones, are skipped, so no empty line
                // takes up space.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
