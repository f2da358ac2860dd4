/*
 * Function object that calls devices() on the given model when invoked.
 */
package com.bradevel.android

internal class DevicesAction(private val receiver: VornModel) : () -> Unit {
    override fun invoke() {
        receiver.devices()
    }
}
