/*
 * Holds Compose-observable state for a theme reveal: an optional origin offset and a running flag.
 */
package com.bradevel.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class ThemeRevealState {
    var origin by mutableStateOf<Offset?>(null)
    var running by mutableStateOf(false)
}
