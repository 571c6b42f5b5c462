/*
 * Shows a browsable grid of series posters inside a category drawer, filtered by the chosen
 * category and a search query. Categories and the filtered list are derived from the same `series`
 * list, and both use "Altele" for blank categories so that the drawer's groups and the filter
 * agree. The drawer gets its open and close requests from the caller and passes selections back
 * through callbacks.
 */
package com.dravarix.app.ui.series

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

@Composable
fun SeriesScreen(
    series: List<PosterUiModel>,
    selectedCategory: String?,
    searchQuery: String,
    drawerOpenRequest: Int,
    drawerCloseRequest: Int,
    loading: Boolean,
    errorMessage: String?,
    onDrawerOpenChanged: (Boolean) -> Unit,
    onSelectAll: () -> Unit,
    onCategorySelected: (String) -> Unit,
    onSeriesSelected: (String) -> Unit,
) {
    // Groups by category, mapping blank ones to "Altele", and counts each group in order of first
    // appearance. For example, "Drama", "", "Drama" gives Drama(2) and then Altele(1).
    val categories = remember(series) { series.groupBy { it.category.ifBlank { "Altele" } }.map { ChannelGroupUiModel(it.key, it.value.size) } }
    // A null category passes every item. The search is case-insensitive against the title or the
    // raw category, and a blank query passes all items.
    val filtered = remember(series, selectedCategory, searchQuery) { series.filter { item -> (selectedCategory == null || item.category.ifBlank { "Altele" } == selectedCategory) && (searchQuery.isBlank() || item.title.contains(searchQuery, true) || item.category.contains(searchQuery, true)) } }
    ChannelDrawer("Grupe seriale", "Toate", drawerOpenRequest, drawerCloseRequest, categories, selectedCategory, false, series.size, 0, false, onDrawerOpenChanged, onSelectAll, {}, { onCategorySelected(it) }) {
        Column(Modifier.fillMaxSize()) {
            // The heading falls back to "Toate" when no category is selected.
            Text(selectedCategory ?: "Toate", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp))
            if (loading) {
                // The spinner sits above the grid rather than replacing it.
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(14.dp))
            }
            errorMessage?.let {
                Text(it, color = Color(0xFFFF7085), modifier = Modifier.padding(14.dp))
            }
            // `weight(1f)` gives the grid the height left below the heading, spinner and error
            // text.
            PosterGrid(filtered, "Nu există seriale pentru filtrul selectat.", onSeriesSelected, Modifier.weight(1f))
        }
    }
}
