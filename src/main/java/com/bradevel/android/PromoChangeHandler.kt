/*
 * Change callback that writes each new promo text into the shared state.
 */
package com.bradevel.android

import androidx.compose.runtime.MutableState

internal class PromoChangeHandler(private val promo: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        promo.value = it
    }
}
