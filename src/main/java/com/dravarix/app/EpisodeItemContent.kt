/*
 * Renders one episode row of a lazy list, looking up the episode by index in the list given at
 * construction. The row is a full-width clickable card with a fixed-width season and episode
 * label, a flexible title and a trailing play label. A click passes the episode to the callback
 * through a remembered EpisodeClickAction.
 */
package com.dravarix.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class EpisodeItemContent(
    private val items: List<EpisodeItem>,
    private val onEpisodeClick: (EpisodeItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, as it does when the lazy list is sized from the same
        // list; otherwise this throws.
        val episode = items[index]

        // The click action is remembered keyed on both callback and episode, so a new action is
        // built only when either one changes.
        Card(
            modifier = Modifier.fillMaxWidth()
                .clickable(
                    onClick = remember(
                        onEpisodeClick,
                        episode
                    ) { EpisodeClickAction(onEpisodeClick = onEpisodeClick, episode = episode) }
                ),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101827))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Season 2, episode 5 reads "S2 E5"; the fixed 78dp width keeps the titles aligned
                // across rows.
                Text(
                    text = "S" + episode.season + " E" + episode.episodeNumber,
                    modifier = Modifier.width(78.dp),
                    color = Color(0xFF55B2FF),
                    fontWeight = FontWeight.Bold
                )
                // Weight 1 gives the title all the width left between the label and the trailing
                // text, with an ellipsis past two lines.
                Text(
                    text = episode.title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    text = "Redă",
                    color = Color(0xFF55B2FF),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
