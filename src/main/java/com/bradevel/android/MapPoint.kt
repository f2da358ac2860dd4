/*
 * Holds a latitude and longitude pair as doubles.
 */
package com.bradevel.android

data class MapPoint(
    val latitude: Double,
    val longitude: Double,
)
