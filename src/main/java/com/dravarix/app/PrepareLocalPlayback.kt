/*
 * Swaps the playback session: stops any old one, opens a new one, and prepares the item's stream
 * under the new token, publishing the token and heartbeat interval only on success.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState

internal fun prepareLocalPlayback(
    api: PrimeViewApi,
    device: DeviceIdentity,
    item: PlayableItem,
    oldPlaybackToken: String?,
    playbackTokenState: MutableState<String?>,
    heartbeatSecondsState: MutableState<Int>,
): PreparedStream {
    // A failing stop of the old session is ignored so it cannot block the new one.
    oldPlaybackToken?.let { token -> runCatching { api.stopPlayback(device, token) } }
    val session = api.startPlayback(device)
    return try {
        api.prepareLocalStream(
            device,
            item.section.name,
            item.contentId,
            item.extension,
            session.sessionToken,
        ).also {
            playbackTokenState.value = session.sessionToken
            heartbeatSecondsState.value = session.heartbeatSeconds
        }
    } catch (exc: Throwable) {
        // Release the freshly opened session before propagating the failure.
        runCatching { api.stopPlayback(device, session.sessionToken) }
        throw exc
    }
}
