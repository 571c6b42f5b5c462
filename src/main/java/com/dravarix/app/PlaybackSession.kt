/*
 * Token of a backend playback session and the number of seconds between its heartbeats.
 */
package com.dravarix.app

data class PlaybackSession(
    val sessionToken: String,
    val heartbeatSeconds: Int
)
