/*
 * Pairs a download rate with an upload rate as double values.
 */
package com.bradevel.android

data class TrafficRate(
    val download: Double,
    val upload: Double,
)
