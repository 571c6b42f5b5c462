/*
 * Prepares a backend stream for a playable item and loads it into an ExoPlayer. The network call
 * runs on the IO dispatcher, and the player is driven back on Main. Failures are written to the
 * shared error state rather than thrown, so the caller only ever starts the work.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a new backend session for item (closing the old one), then plays the prepared stream from
 * resumeMs, on the main thread that owns the player. A retry keeps the "reconnecting" message until the
 * player is ready again.
 */
internal fun prepareLocal(
    scope: CoroutineScope,
    playbackErrorState: MutableState<String?>,
    playbackTokenState: MutableState<String?>,
    api: PrimeViewApi,
    identity: DeviceIdentity,
    item: PlayableItem,
    heartbeatSecondsState: MutableState<Int>,
    localPlayer: ExoPlayer,
    localStreamState: MutableState<PreparedStream?>,
    resumeMs: Long,
    isRetry: Boolean,
) {
    // Returns at once; the work runs later in scope, so the caller never waits and never sees an
    // exception from it.
    scope.launch(Dispatchers.Main) {
        if (!isRetry) playbackErrorState.value = null
        // The token is read before the network call so the session being replaced is the one
        // passed to prepareLocalPlayback.
        val oldToken = playbackTokenState.value
        runCatching {
            withContext(Dispatchers.IO) {
                prepareLocalPlayback(api, identity, item, oldToken, playbackTokenState, heartbeatSecondsState)
            }
        }.onSuccess { stream ->
            localStreamState.value = stream
            // The MIME type is set only when the stream names one; otherwise the player works it
            // out from the URI.
            val mediaItem = MediaItem.Builder().setUri(stream.url).apply { stream.mimeType?.let { setMimeType(it) } }.build()
            // Starts playback at resumeMs, e.g. 0 starts at the beginning; prepare and
            // playWhenReady then load the stream and play it as soon as it is ready.
            localPlayer.setMediaItem(mediaItem, resumeMs)
            localPlayer.prepare()
            localPlayer.playWhenReady = true
        }.onFailure { error ->
            playbackErrorState.value = error.message ?: "Fluxul nu poate fi redat momentan."
        }
    }
}
