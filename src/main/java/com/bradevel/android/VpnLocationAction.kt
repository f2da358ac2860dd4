/*
 * Exposes the model's vpnLocation as a suspend callback whose result may be null.
 */
package com.bradevel.android

fun vpnLocationAction(model: VornModel): suspend () -> MapLocation? = model::vpnLocation
