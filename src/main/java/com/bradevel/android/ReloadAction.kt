/*
 * Exposes the model's reload as a plain no-argument callback for click handlers.
 */
package com.bradevel.android

fun reloadAction(model: VornModel): () -> Unit = model::reload
