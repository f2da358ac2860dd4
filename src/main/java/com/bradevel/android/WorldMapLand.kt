/*
 * Reads the world land outline, giving null if reading throws.
 */
package com.bradevel.android

import android.content.Context
import androidx.compose.ui.graphics.Path

internal fun worldMapLand(context: Context): Path? = runCatching {
    readLand(context)
}.getOrNull()
