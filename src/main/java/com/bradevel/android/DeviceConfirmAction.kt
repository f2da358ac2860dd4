/*
 * Function object that passes its stored device to the confirm callback.
 */
package com.bradevel.android

import org.json.JSONObject

internal class DeviceConfirmAction(
    private val confirm: (JSONObject) -> Unit,
    private val device: JSONObject
) : () -> Unit {
    override fun invoke() {
        confirm(device)
    }
}
