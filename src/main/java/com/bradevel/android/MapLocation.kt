/*
 * Describes a map place with an optional point and public IP.
 */
package com.bradevel.android

data class MapLocation(
    val code: String = "",
    val country: String = "",
    val city: String = "",
    val point: MapPoint? = null,
    val publicIp: String = "",
) {
    /**
     * Falls back to country when city is blank.
     */
    val label: String get() = city.ifBlank { country }
}
