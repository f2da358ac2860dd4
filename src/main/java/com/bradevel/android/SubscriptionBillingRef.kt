package com.bradevel.android

/**
 * Wraps billing() on the given model as a no-argument action.
 */
internal class SubscriptionBillingRef(private val receiver: VornModel) : () -> Unit {
    override fun invoke() {
        receiver.billing()
    }
}
