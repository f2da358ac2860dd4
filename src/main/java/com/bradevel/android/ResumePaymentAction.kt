/*
 * Function object that calls resumePayment() on the given model when invoked.
 */
package com.bradevel.android

internal class ResumePaymentAction(private val receiver: VornModel) : () -> Unit {
    override fun invoke() {
        receiver.resumePayment()
    }
}
