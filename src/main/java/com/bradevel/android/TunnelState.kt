/*
 * Immutable snapshot of the tunnel phase, location, message and server id.
 */
package com.bradevel.android

data class TunnelState(
    val phase: Phase = Phase.Disconnected,
    val location: String = "",
    val message: String = "",
    val serverId: String = "",
)
