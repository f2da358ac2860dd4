/*
 * When invoked, reads the promo state at that moment, trims it, and passes it with the plan and
 * callback to the model's checkout.
 */
package com.bradevel.android

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CheckoutAction(
    private val model: VornModel,
    private val plan: JSONObject,
    private val checkout: (String) -> Unit,
    private val promo: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        model.checkout(plan, promo.value.trim(), checkout)
    }
}
