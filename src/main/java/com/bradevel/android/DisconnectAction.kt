/*
 * Exposes the model's disconnect as a plain no-argument callback for click handlers.
 */
package com.bradevel.android

fun disconnectAction(model: VornModel): () -> Unit = model::disconnect
