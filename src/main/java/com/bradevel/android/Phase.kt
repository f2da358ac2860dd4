/*
 * Enumerates six phases, from disconnected through connected, plus an error phase.
 */
package com.bradevel.android

enum class Phase { Disconnected, Preparing, Connecting, Connected, Disconnecting, Error }
