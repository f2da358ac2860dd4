/*
 * Wraps raw server JSON with its location, reading id and name through value.
 */
package com.bradevel.android

import org.json.JSONObject

data class MapServer(
    val data: JSONObject,
    val location: MapLocation,
) {
    val id: String get() = value(data, "_id")
    val name: String get() = value(data, "name")
}
