/*
 * Shows a Media3 player surface with its own playback controls, then a one-line title row with a
 * fullscreen button, then an optional message in a red tone. The caller creates and owns the
 * Player and only hands it in here. This composable attaches that Player to a view and never
 * releases it. Switching to fullscreen is left entirely to the onFullscreen callback.
 */
package com.dravarix.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

@Composable
fun InlineVideoPlayer(
    title: String,
    player: Player,
    playbackMessage: String?,
    onFullscreen: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF020714)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The factory builds the PlayerView once, while update runs again on recomposition and
        // reassigns the player, so a different Player passed in later is attached to the same
        // view. The video area is kept at 16:9 of the full width.
        AndroidView(
            factory = { context ->
                PlayerView(context).apply {
                    // Turns on PlayerView's standard overlay of playback controls.
                    useController = true
                    this.player = player
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black),
            update = { view ->
                view.player = player
            }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 5.dp, end = 8.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title only the width left after the button, so a long title is
            // cut to one line with an ellipsis instead of pushing the button out.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            TextButton(onClick = onFullscreen) {
                Text("⛶ Fullscreen")
            }
        }

        // A null message leaves this text out completely, so no empty space is kept below the
        // title row.
        if (playbackMessage != null) {
            Text(
                playbackMessage,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = Color(0xFFFF7085)
            )
        }
    }
}
