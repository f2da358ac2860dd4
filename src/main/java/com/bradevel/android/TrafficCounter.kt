package com.bradevel.android

/**
 * One sample pairing received and sent totals with time.
 */
internal data class TrafficCounter(
    val received: Long,
    val sent: Long,
    val time: Long,
)
