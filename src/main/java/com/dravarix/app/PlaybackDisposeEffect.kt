package com.dravarix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class PlaybackDisposeEffect(
    private val localPlayer: ExoPlayer,
    private val listener: Player.Listener,
    private val playbackTokenState: MutableState<String?>,
    private val api: PrimeViewApi,
    private val identity: DeviceIdentity,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach first so the released player sends this listener no further callbacks that could
        // start retries.
        localPlayer.removeListener(listener)
        localPlayer.release()
        val token = playbackTokenState.value
        if (token != null) {
            // A standalone IO scope lets the stop call outlive the composition being disposed; a
            // failed stop must not crash the app from that scope.
            CoroutineScope(Dispatchers.IO).launch {
                stopPlaybackSafely(api, identity, token)
            }
        }
    }
}
