/*
 * Immutable snapshot of what the screen shows, whose defaults describe a fresh start: starting,
 * signed out, not busy, System theme, empty lists and no origin.
 */
package com.bradevel.android

import org.json.JSONObject

/**
 * As a data class, copy can replace single fields while keeping the rest.
 */
data class ScreenState(
    val starting: Boolean = true,
    val signedIn: Boolean = false,
    val busy: Boolean = false,
    val theme: String = "System",
    val email: String = "",
    val access: JSONObject? = null,
    val subscription: JSONObject? = null,
    val servers: List<JSONObject> = emptyList(),
    val plans: List<JSONObject> = emptyList(),
    val devices: List<JSONObject> = emptyList(),
    val invoices: List<JSONObject> = emptyList(),
    val error: String = "",
    val notice: String = "",
    val limitReached: Boolean = false,
    val paymentPending: Boolean = false,
    val serverLocations: Map<String, MapLocation> = emptyMap(),
    val origin: MapLocation? = null,
)
