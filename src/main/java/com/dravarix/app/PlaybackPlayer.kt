/*
 * Plays an item by building one ExoPlayer per item, attaching PlayerListener, and starting a
 * backend session and stream through prepareLocal. While a session token exists, a loop sends
 * heartbeats at the session's interval. Lifecycle stop and start pause and resume playback, and
 * disposal hands the player, listener and token to PlaybackDisposeEffect. The item-keyed states
 * are shared by the listener, prepareLocal and the heartbeat loop. Inline mode hands the UI to
 * InlineVideoPlayer and toggles landscape; otherwise a full-screen PlayerView is shown with a back
 * row and any error text.
 */
package com.dravarix.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.dravarix.app.ui.player.InlineVideoPlayer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Unwraps ContextWrapper base contexts until it reaches an Activity; returns null when the chain
 * ends without one.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Plays item through a backend session: inline (channels on a phone) or over the whole screen with
 * a way back. Leaving releases the player and stops the session.
 */
@Composable
fun PlaybackPlayer(item: PlayableItem, api: PrimeViewApi, identity: DeviceIdentity, inline: Boolean, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val activity = context.findActivity()
    val scope = rememberCoroutineScope()
    // Keyed on item, so a new item gets a new player and new states, and the DisposableEffect
    // keyed on the player tears down the old one.
    val localPlayer = remember(item) { ExoPlayer.Builder(context).build() }
    val playbackErrorState = remember(item) { mutableStateOf<String?>(null) }
    val playbackTokenState = remember(item) { mutableStateOf<String?>(null) }
    // Heartbeat interval in seconds; it starts at 60 and is handed to prepareLocal and the
    // listener, which receive it as mutable state.
    val heartbeatSecondsState = remember(item) { mutableStateOf(60) }
    val localRetryAttemptsState = remember(item) { mutableStateOf(0) }
    val localStreamState = remember(item) { mutableStateOf<PreparedStream?>(null) }
    // Not keyed on item, so the fullscreen flag survives a switch to another item.
    val fullscreenState = remember { mutableStateOf(false) }

    DisposableEffect(localPlayer) {
        // The new Ref starts with a null element and gives the listener a mutable Long? slot of
        // its own.
        val listener = PlayerListener(
            Ref.ObjectRef<Long?>(), item, playbackErrorState, localRetryAttemptsState, localPlayer, scope,
            playbackTokenState, api, identity, heartbeatSecondsState, localStreamState,
        )
        localPlayer.addListener(listener)
        // First attempt from position 0, with isRetry false, so any earlier error text is cleared
        // before preparing.
        prepareLocal(scope, playbackErrorState, playbackTokenState, api, identity, item, heartbeatSecondsState, localPlayer, localStreamState, 0L, false)
        // Its result becomes this effect's disposal, which runs when the player key changes or the
        // composable leaves the composition.
        PlaybackDisposeEffect(localPlayer, listener, playbackTokenState, api, identity)
    }
    val token = playbackTokenState.value
    // Keyed on the token, so a new token cancels the old loop and starts one for the new session;
    // a null token sends nothing.
    LaunchedEffect(token) {
        if (token == null) return@LaunchedEffect
        while (true) {
            // The interval is read again each round, so a changed value applies from the next
            // wait, e.g. 60 gives a 60_000 ms delay.
            delay(heartbeatSecondsState.value * 1_000L)
            // A failed heartbeat is caught, so the loop goes on to the next round.
            runCatching { withContext(Dispatchers.IO) { sendHeartbeat(api, identity, token) } }
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, localPlayer) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) localPlayer.pause()
            if (event == Lifecycle.Event.ON_START) localPlayer.play()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit, so it is created once for this composable with the inline flag and activity
    // as first captured.
    DisposableEffect(Unit) { OrientationRestoreEffect(inline, activity, fullscreenState) }

    if (inline) {
        InlineVideoPlayer(item.title, localPlayer, playbackErrorState.value) {
            fullscreenState.value = !fullscreenState.value
            // Flipping the flag true requests sensor landscape and false requests portrait; with
            // no activity only the flag changes.
            activity?.requestedOrientation = if (fullscreenState.value) {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // Inline mode stops here, so none of the full-screen UI below is composed.
        return
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // update reassigns the player on every recomposition, so the existing view switches to a
        // new player when the item changes.
        AndroidView(
            factory = { PlayerView(it).apply { useController = true; player = localPlayer } },
            modifier = Modifier.fillMaxSize(),
            update = { it.player = localPlayer },
        )
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, content = SharedComposables.playerBack)
            Text(item.title, color = Color.White, fontWeight = FontWeight.Bold)
        }
        // Drawn over the video at the bottom left, only while an error message is set.
        playbackErrorState.value?.let {
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp)) { Text(it, color = Color(0xFFFF7085)) }
        }
    }
}
