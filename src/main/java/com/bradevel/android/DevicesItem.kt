/*
 * Renders a list item that stacks a full-width progress bar while busy, then the screen messages.
 * When the device limit is reached, it adds a button that opens the Settings tab's Devices section
 * and asks the model for devices.
 */
package com.bradevel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.DevicesItem(
    state:   ScreenState,
    tab:     MutableState<String>,
    section: MutableState<String>,
    model:   VornModel,
) {
    Column(
        modifier = contentWidth(Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The bar fills the column's width, which contentWidth sets.
        if (state.busy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Messages(state)
        if (state.limitReached) {
            // Disabled while busy; the click switches tab and section before requesting the device
            // list.
            Secondary(
                text = stringResource(R.string.ui_manage_devices),
                enabled = !state.busy,
                action = {
                    tab.value = "Settings"
                    section.value = "Devices"
                    model.devices()
                },
            )
        }
    }
}
