/*
 * The result of runCatching is discarded, so callers never learn whether the stop request
 * succeeded.
 */
package com.dravarix.app

// Stops playback, ignoring any failure.
suspend fun stopPlaybackSafely(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    token: String,
) {
    runCatching {
        api.stopPlayback(
            identity,
            token,
        )

    }
}
