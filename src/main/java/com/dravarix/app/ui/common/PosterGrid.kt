/*
 * Lays out posters in an adaptive lazy grid of tappable cards, each with its image, title and
 * optional year. The card reports only the poster's id back through onPosterSelected. An empty
 * list gets the shared empty-state text instead of a grid.
 */
package com.dravarix.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.RemoteImage
import com.dravarix.app.ui.channels.AppEmptyState

@Composable
fun PosterGrid(
    movies: List<PosterUiModel>,
    emptyText: String,
    onPosterSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no posters the grid is skipped entirely; the caller's modifier still applies to the
    // wrapping Column.
    if (movies.isEmpty()) {
        Column(modifier) { AppEmptyState(emptyText) }
        return
    }
    // As many columns of at least 112 dp as fit: a 360 dp width less 16 dp of padding leaves 344
    // dp, which is 3 columns.
    LazyVerticalGrid(columns = GridCells.Adaptive(112.dp), modifier = modifier.padding(horizontal = 8.dp)) {
        // Poster ids must be unique within movies, because lazy grids reject duplicate keys.
        items(movies, key = { it.id }) { poster ->
            Column(Modifier.padding(6.dp).clickable { onPosterSelected(poster.id) }) {
                RemoteImage(poster.imageUrl, poster.title, Modifier.fillMaxWidth().aspectRatio(2f / 3f))
                // Favourites get a heart prefix in the title text itself, so a search for the
                // title text includes the prefix.
                Text((if (poster.favorite) "♥ " else "") + poster.title, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                // A blank year leaves no empty line under the title.
                if (poster.year.isNotBlank()) Text(poster.year, color = Color(0xFF8FA1BC), fontSize = 11.sp)
            }
        }
    }
}
