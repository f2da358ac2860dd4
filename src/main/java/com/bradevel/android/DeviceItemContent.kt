/*
 * Builds the content of one device row: the device name as title, then a subtitle showing the
 * this-device label when the current flag is set and the platform otherwise. It ends with a remove
 * button that is disabled while the screen is busy and that hands the device to confirm.
 */
package com.bradevel.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import org.json.JSONObject

/**
 * Returns a lambda instead of emitting UI, so the caller must run it inside a ColumnScope.
 */
internal fun DeviceItemContent(
    device: JSONObject,
    state: ScreenState,
    confirm: (JSONObject) -> Unit
): @Composable ColumnScope.() -> Unit = {
    val title = value(device, "name")
    Text(title, style = MaterialTheme.typography.titleMedium)
    val subtitle = if (device.optBoolean("current"))
        stringResource(R.string.ui_this_device)
    else
        value(device, "platform")
    Text(subtitle)
    val removeText = stringResource(
        R.string.ui_remove_named,
        value(device, "name")
    )
    val remove = remember(confirm, device) { DeviceConfirmAction(confirm, device) }
    Secondary(
        text = removeText,
        enabled = !state.busy,
        action = remove
    )
}
