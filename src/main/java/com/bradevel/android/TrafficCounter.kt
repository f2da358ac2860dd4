package com.bradevel.android

/**
 * Private to this file; one sample pairing received and sent totals with time.
 */
private data class TrafficCounter(
    val received: Long,
    val sent: Long,
    val time: Long,
)
