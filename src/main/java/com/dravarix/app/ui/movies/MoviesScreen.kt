/*
 * Builds a drawer group list and a filtered movie list from one movie list, then shows them in
 * ChannelDrawer with a heading, an optional spinner or error, and PosterGrid. Both derived lists
 * are remembered, keyed on their inputs. Grouping and filtering both map blank categories to
 * "Altele", so a group name picked in the drawer matches the filter. The screen keeps no state of
 * its own and passes each callback straight through.
 */
package com.dravarix.app.ui.movies

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.ui.channels.ChannelDrawer
import com.dravarix.app.ui.channels.ChannelGroupUiModel
import com.dravarix.app.ui.common.PosterGrid
import com.dravarix.app.ui.common.PosterUiModel
import java.util.Locale

@Composable
fun MoviesScreen(
    movies: List<PosterUiModel>,
    selectedCategory: String?,
    searchQuery: String,
    favoriteOnly: Boolean,
    drawerOpenRequest: Int,
    drawerCloseRequest: Int,
    loading: Boolean,
    errorMessage: String?,
    onDrawerOpenChanged: (Boolean) -> Unit,
    onSelectAll: () -> Unit,
    onSelectFavorites: () -> Unit,
    onCategorySelected: (String) -> Unit,
    onMovieSelected: (String) -> Unit,
) {
    // groupBy keeps the order in which each category first appears, and the index tie-breaker
    // preserves it after the priority sort; [Dramă, 4K Action, Dramă] becomes 4K Action(1),
    // Dramă(2).
    val groups = remember(movies) {
        movies.groupBy { it.category.ifBlank { "Altele" } }
            .map { (name, items) -> ChannelGroupUiModel(name, items.size) }
            .withIndex()
            // Stable sort: priority first, original order as tie-breaker
            .sortedWith(
                compareBy<IndexedValue<ChannelGroupUiModel>>(
                    { movieGroupPriority(it.value.name) },
                    { it.index },
                ),
            )
            .map { it.value }
    }
    // All three checks must pass, and each one is switched off by a null category, a false
    // favoriteOnly or a blank query; search matches the title or the raw category, ignoring case.
    val filteredMovies = remember(movies, selectedCategory, searchQuery, favoriteOnly) {
        movies.filter {
            (!favoriteOnly || it.favorite) &&
                (selectedCategory == null || it.category.ifBlank { "Altele" } == selectedCategory) &&
                (
                    searchQuery.isBlank() ||
                        it.title.contains(searchQuery, ignoreCase = true) ||
                        it.category.contains(searchQuery, ignoreCase = true)
                    )
        }
    }

    // Arguments are positional, so their order must match ChannelDrawer's parameters; the total
    // and favorite counts come from the unfiltered list.
    ChannelDrawer(
        "Grupe filme",
        "Toate",
        drawerOpenRequest,
        drawerCloseRequest,
        groups,
        selectedCategory,
        favoriteOnly,
        movies.size,
        movies.count { it.favorite },
        true,
        onDrawerOpenChanged,
        onSelectAll,
        onSelectFavorites,
        { onCategorySelected(it) },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Favorites mode takes precedence over the selected category in the heading.
            Text(
                text = if (favoriteOnly) "Favorite" else selectedCategory ?: "Toate",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            )
            // Spinner and error are independent, so both can show above the grid.
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(14.dp))
            }
            errorMessage?.let {
                Text(
                    text = it,
                    color = Color(0xFFFF7085),
                    modifier = Modifier.padding(14.dp),
                )
            }
            // weight(1f) gives the grid the Column's remaining height.
            PosterGrid(
                movies = filteredMovies,
                emptyText = if (favoriteOnly) "Nu există filme favorite pentru filtrul selectat." else "Nu există filme pentru filtrul selectat.",
                onPosterSelected = onMovieSelected,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Lower values sort first, so "4K Cam" gets 0 because "4k" is checked before "cam".
 */
private fun movieGroupPriority(name: String): Int {
    // Locale.ROOT keeps the substring checks independent of the device locale.
    val normalized = name.lowercase(Locale.ROOT)
    return when {
        "4k" in normalized -> 0
        "cam" in normalized -> 1
        else -> 2
    }
}
