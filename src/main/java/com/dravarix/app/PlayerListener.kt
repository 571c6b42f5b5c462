/*
 * Player listener that logs state changes, measures how long each buffering spell lasts until
 * playback is ready, and retries failed playback. The shared bufferingStartedAtMs ref is stamped
 * on the first buffering event and cleared on ready or error. localRetryAttemptsState counts
 * retries and is reset whenever playback reaches ready. Each retry re-prepares the stream through
 * prepareLocal after a delay that grows with the attempt count.
 */
package com.dravarix.app

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PlayerListener(
    private val bufferingStartedAtMs: Ref.ObjectRef<Long?>,
    private val item: PlayableItem,
    private val playbackErrorState: MutableState<String?>,
    private val localRetryAttemptsState: MutableState<Int>,
    private val localPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val playbackTokenState: MutableState<String?>,
    private val api: PrimeViewApi,
    private val identity: DeviceIdentity,
    private val heartbeatSecondsState: MutableState<Int>,
    private val localStreamState: MutableState<PreparedStream?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Only the first buffering event in a spell records the start, so repeated events
                // measure from the earliest one.
                if (bufferingStartedAtMs.element == null) {
                    bufferingStartedAtMs.element = SystemClock.elapsedRealtime()
                }
                Log.i("PrimeViewPlayback", "state=BUFFERING section=${item.section.name} contentId=${item.contentId} live=${item.isLive}")
            }
            Player.STATE_READY -> {
                // Null when ready arrives without a recorded buffering start, which is logged as
                // 0.
                val ms = bufferingStartedAtMs.element?.let { SystemClock.elapsedRealtime() - it }
                Log.i("PrimeViewPlayback", "state=READY section=${item.section.name} contentId=${item.contentId} live=${item.isLive} bufferingMs=${ms ?: 0L}")
                bufferingStartedAtMs.element = null
                playbackErrorState.value = null
                // Reaching ready clears the error text and restores the full retry budget.
                localRetryAttemptsState.value = 0
            }
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        Log.i("PrimeViewPlayback", "event=MEDIA_ITEM_TRANSITION section=${item.section.name} contentId=${item.contentId} reason=$reason hasItem=${mediaItem != null}")
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("PrimeViewPlayback", "event=PLAYER_ERROR section=${item.section.name} contentId=${item.contentId} extension=${item.extension} code=${error.errorCodeName}", error)
        // Dropped so that the retry's buffering is timed from scratch.
        bufferingStartedAtMs.element = null
        // At most two retries. Attempts go from 0 to 1 with a 1500 ms delay, then from 1 to 2 with
        // a 3000 ms delay. A third error finds 2 and shows the final message instead.
        if (localRetryAttemptsState.value < 2) {
            // Live streams restart from the edge; on-demand content resumes where it failed.
            val resumeMs = if (item.isLive) 0L else localPlayer.currentPosition.coerceAtLeast(0L)
            localRetryAttemptsState.value += 1
            playbackErrorState.value = "Reconectez fluxul…"
            scope.launch {
                // Back off longer with each retry attempt.
                delay(1_500L * localRetryAttemptsState.value)
                // Uses the resume position captured at error time, before the delay ran.
                prepareLocal(scope, playbackErrorState, playbackTokenState, api, identity, item, heartbeatSecondsState, localPlayer, localStreamState, resumeMs, true)
            }
        } else {
            playbackErrorState.value = "Fluxul nu poate fi redat momentan."
        }
    }

}
