/*
 * Function object that calls billing() on the given model when invoked.
 */
package com.bradevel.android

internal class BillingAction(private val receiver: VornModel) : () -> Unit {
    override fun invoke() {
        receiver.billing()
    }
}
