/*
 * Checks the player's session life cycle against a BackendStandIn that records prepared streams,
 * stream requests, started and stopped sessions, and heartbeats. Two tests go through the full
 * ContentStage, starting playback by a click or by setting ContentState directly. The third drives
 * PlayerListener by hand to count retries without any UI.
 */
package com.dravarix.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dravarix.app.ui.theme.DravaRixTheme
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Screens
import stubs.BackendStandIn

/** A backend session per played item, its stream, heartbeats and the stop on leaving. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * One-second heartbeats make the first heartbeat arrive within the test's wait.
     */
    private val backend = BackendStandIn(heartbeatEverySeconds = 1).start()
    private val state = ContentState()

    @After
    fun stop() = backend.stop()

    private fun open() {
        val api = PrimeViewApi(backend.baseUrl)
        val identity = api.register(rule.activity, "player-test").first
        val bootstrap = api.bootstrap(identity)
        rule.setContent { DravaRixTheme { ContentStage(api, identity, bootstrap, state) } }
        Screens.waitForText(rule, "8 canale")
    }

    @Test
    fun aChannelPlaysInlineThroughASessionWithHeartbeatsAndLeavingStopsIt() {
        open()
        rule.onNodeWithText("Codru TV").performClick()
        Screens.waitFor(rule) { backend.streamRequests.isNotEmpty() }
        // Exactly one session is expected; single() fails on zero or several.
        val token = backend.startedSessions.single()
        assertEquals(listOf("LIVE:108"), backend.preparedStreams)
        // The stream is fetched under the session token, with the channel id and the ts extension.
        assertEquals("/stream/$token/108.ts", backend.streamRequests.first())
        Screens.waitFor(rule) { backend.heartbeats(token) >= 1 }
        // Leaving the channels section for movies must stop the inline session.
        rule.onNodeWithText("Filme").performClick()
        // The stopped list must hold only this token, so no other session was stopped.
        Screens.waitFor(rule) { backend.stoppedSessions == listOf(token) }
        rule.onNodeWithText("Fluxul nu poate fi redat momentan.").assertDoesNotExist()
    }

    @Test
    fun aMoviePlaysFullScreenAndBackStopsItsSession() {
        open()
        // Setting the selection directly, without any click, is enough to open the full-screen
        // player.
        state.selectedPlayerItem.value = PlayableItem(ContentSection.MOVIES, "203", "mp4", false, "Operațiunea Ceahlău")
        Screens.waitForText(rule, "‹ Înapoi")
        Screens.waitFor(rule) { backend.streamRequests.isNotEmpty() }
        assertEquals(listOf("MOVIES:203"), backend.preparedStreams)
        rule.onNodeWithText("‹ Înapoi").performClick()
        // Back stops every session that was started, in the same order.
        Screens.waitFor(rule) { backend.stoppedSessions == backend.startedSessions }
        Screens.waitForText(rule, "8 canale")
    }

    @Test
    fun playerErrorsRetryTwiceThenShowTheFinalMessageAndReadyResetsTheCount() {
        val error = mutableStateOf<String?>(null)
        val attempts = mutableStateOf(0)
        val item = PlayableItem(ContentSection.LIVE, "101", "ts", true, "Carpați TV HD")
        // A scope whose Job is already cancelled, so coroutines the listener launches are
        // cancelled at once and the test sees only the counters.
        val idle = CoroutineScope(Job().apply { cancel() })
        val listener = PlayerListener(
            Ref.ObjectRef(), item, error, attempts, ExoPlayer.Builder(rule.activity).build(), idle,
            mutableStateOf(null), PrimeViewApi(backend.baseUrl), DeviceIdentity("i", "s", "c"), mutableStateOf(60), mutableStateOf(null),
        )
        val failure = PlaybackException("bad stream", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        // The first failure counts one attempt and shows the reconnecting text.
        listener.onPlayerError(failure)
        assertEquals(1 to "Reconectez fluxul…", attempts.value to error.value)
        // Three failures in all leave attempts at 2, because the retries stop after two and the
        // final message replaces the reconnecting text.
        listener.onPlayerError(failure)
        listener.onPlayerError(failure)
        assertEquals(2 to "Fluxul nu poate fi redat momentan.", attempts.value to error.value)
        // Reaching STATE_READY clears both the count and the message, so later failures get two
        // fresh retries.
        listener.onPlaybackStateChanged(Player.STATE_READY)
        assertEquals(0 to null, attempts.value to error.value)
    }
}
