/*
 * Picks one full screen for the TV from ContentState, in a fixed priority: a player, then a
 * series' episodes, then a movie's details, then a whole section as a grid, and otherwise the home
 * list. The home list is one LazyColumn. It holds a header, any error, a top-rated hero, the
 * favourite and recent rows, a row for each section with its see-all button, and the five
 * best-rated series. A see-all button sets the local expandedSection state, which swaps the list
 * for that section's grid. Clicks and playback go through ContentActions, and each back action
 * clears the state value that chose its screen.
 */
package com.dravarix.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.SharedComposables as Labels
import kotlinx.coroutines.launch

/** The dashboard's item classes are lazy-list item content in their compiled form. */
@Suppress("UNCHECKED_CAST")
private fun Function4<LazyItemScope, Int, Composer, Int, Unit>.asItemContent() =
    (this as Any) as @Composable LazyItemScope.(Int) -> Unit

/**
 * Lets a key function typed with a nullable result be passed where items() expects a non-null key
 * type.
 */
@Suppress("UNCHECKED_CAST")
private fun ((Int) -> Any?).asKey() = this as (Int) -> Any

/**
 * The TV layout: titled rows of the catalog, "Vezi toate" for a whole section, and the same details,
 * episodes and player as the phone.
 */
@Composable
fun TvDashboard(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    licenseLabel: String,
    state: ContentState,
    actions: ContentActions,
    onConfigureServer: () -> Unit,
) {
    // Scope for the reload button, since actions.reload is launched as a coroutine from a click
    // handler.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null shows the home list; a section shows that section's grid. The see-all buttons set it
    // and the grid's back button clears it.
    var expandedSection by remember { mutableStateOf<ContentSection?>(null) }
    val liveLoaded = ContentSection.LIVE in state.loadedSections.value
    // The effect restarts each time liveLoaded changes. It returns at once while the live channels
    // are missing, so movies and series are requested, in that order, only after LIVE is in
    // loadedSections.
    LaunchedEffect(liveLoaded) {
        if (!liveLoaded) return@LaunchedEffect
        actions.ensureSection(ContentSection.MOVIES)
        actions.ensureSection(ContentSection.SERIES)
    }
    val onItemClick: (ContentItem) -> Unit = actions::openItem
    val favorites = state.favoriteKeys.value
    // A non-live selection wins when both player values are set; the back handler clears both so
    // the next branch can show.
    val player = state.selectedPlayerItem.value ?: state.selectedLivePlayerItem.value
    val episodes = state.selectedSeriesEpisodes.value
    // Only movie selections open MovieDetails here; a selected item from another section falls
    // through to the later branches.
    val detail = state.selectedDetailItem.value?.takeIf { it.section == ContentSection.MOVIES }
    val series = state.openedSeries.value
    // Branch order is the screen priority: a player covers episodes, episodes cover details, and
    // details cover the grid or home list, so clearing one value reveals the next screen down.
    when {
        player != null -> PlaybackPlayer(player, api, identity, inline = false, onBack = {
            state.selectedPlayerItem.value = null
            state.selectedLivePlayerItem.value = null
        })
        // With no opened series, the favourite toggle is an empty lambda, so the button does
        // nothing.
        episodes != null -> EpisodesScreen(
            state.selectedSeriesTitle.value, episodes, series?.favoriteKey() in favorites,
            onBack = { state.selectedSeriesEpisodes.value = null },
            onToggleFavorite = if (series != null) CinematicSeriesFavoriteClick(actions::switchFavorite, series) else ({}),
            onPlay = actions::playEpisode,
        )
        // The trailer action reads trailerUrl from the loaded details when clicked; if no details
        // are loaded or the URL is null, nothing opens.
        detail != null -> MovieDetails(
            detail, state.selectedContentDetails.value, state.detailLoading.value, detail.favoriteKey() in favorites, Labels.detailsBack,
            onBack = { state.selectedDetailItem.value = null },
            onToggleFavorite = CinematicMovieFavoriteClick(actions::switchFavorite, detail),
            onPlay = CinematicPlayMovieClick(actions::playMovie, detail),
            onTrailer = CinematicTrailerClick({ state.selectedContentDetails.value?.trailerUrl?.let { openUrl(context, it) } }, detail),
        )
        expandedSection != null -> {
            val section = expandedSection!!
            val items = sectionItems(state, section)
            // Rebuilt only when the section's list or the section itself changes, not on every
            // recomposition.
            val itemContent = remember(items, section) { SectionItemContent(items, section, onItemClick) }
            // A grid: each lazy row holds as many cards as the screen fits.
            val columns = maxOf(1, (LocalConfiguration.current.screenWidthDp - 36) / if (section == ContentSection.LIVE) 232 else 162)
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { expandedSection = null }, content = Labels.backPlain)
                        Text(sectionTitle(section), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Each grid row is keyed by the id of its first item.
                val keyAt = SectionItemKeyAt({ it.id }, items).asKey()
                val contentTypeAt = SectionItemContentTypeAt(SectionItemNullContentType, items)
                // The row count rounds up: 11 items in 5 columns give (11 + 4) / 5 = 3 rows. Row 2
                // then holds indices 10 until minOf(11, 15), which is just item 10.
                items((items.size + columns - 1) / columns, { keyAt(it * columns) }, { contentTypeAt(it * columns) }) { row ->
                    Row(Modifier.padding(horizontal = 18.dp)) {
                        // Every card in a row is drawn through the same per-index content with the
                        // row's LazyItemScope, so cards match the single-item lists.
                        for (index in row * columns until minOf(items.size, row * columns + columns)) itemContent(this@items, index)
                    }
                }
                // The back header still shows above the empty text when the section has no items.
                if (items.isEmpty()) item(content = Labels.emptyState)
            }
        }
        else -> LazyColumn(Modifier.fillMaxSize()) {
            item {
                Row(Modifier.fillMaxWidth().padding(24.dp, 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Image(painterResource(R.drawable.primeview_logo), "ROTV Live", Modifier.size(44.dp))
                    Column(Modifier.weight(1f)) {
                        Text("ROTV Live", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text(licenseLabel, color = Color(0xFF9AA6BD), fontSize = 12.sp)
                    }
                    OutlinedButton(onClick = onConfigureServer, content = Labels.serverText)
                    Button(onClick = { scope.launch { actions.reload() } }, content = Labels.reloadText)
                }
            }
            // The error line sits between the header and the catalog rows and disappears once
            // errorMessage is null.
            state.errorMessage.value?.let { message -> item { Text(message, Modifier.padding(horizontal = 24.dp), color = Color(0xFFFF7085)) } }
            // The hero is the movie with the highest numeric rating. Ratings that do not parse
            // count as 0.0, ties go to the earlier movie, and with no movies there is no hero.
            val hero = state.movieItems.value.maxByOrNull { it.rating.toDoubleOrNull() ?: 0.0 }
            if (hero != null) {
                item {
                    Box(Modifier.fillMaxWidth().padding(horizontal = 24.dp).aspectRatio(32f / 9f)) {
                        // Uses the icon when the backdrop URL is blank.
                        RemoteImage(hero.backdropUrl.ifBlank { hero.iconUrl }, hero.name, Modifier.fillMaxSize())
                        Column(Modifier.align(Alignment.BottomStart).padding(20.dp)) {
                            Text(hero.name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                            Button(onClick = CinematicHeroDetailsClick(onItemClick, hero)) { Text("Vezi detalii") }
                        }
                    }
                }
            }
            // This live, movies, series concatenation feeds both the favourites row and the final
            // empty check.
            val all = state.liveItems.value + state.movieItems.value + state.seriesItems.value
            // Favourites keep catalog order: live first, then movies, then series.
            val favoriteItems = all.filter { it.favoriteKey() in favorites }
            if (favoriteItems.isNotEmpty()) {
                item(content = Labels.sectionFavorites)
                item {
                    LazyRow(contentPadding = rowPadding) {
                        // This row is keyed by favoriteKey instead of id, unlike the section rows.
                        items(
                            favoriteItems.size, CinematicRowKeyAt({ (it as ContentItem).favoriteKey() }, favoriteItems),
                            CinematicRowContentTypeAt(CinematicRowNullContentType, favoriteItems), CinematicRowPosterContent(favoriteItems, onItemClick).asItemContent(),
                        )
                    }
                }
            }
            val recent = state.recentItems.value
            if (recent.isNotEmpty()) {
                item(content = Labels.sectionRecent)
                item {
                    LazyRow(contentPadding = rowPadding) {
                        items(
                            recent.size, RecentItemKeyAt({ it.favoriteKey() }, recent).asKey(),
                            RecentItemContentTypeAt(RecentItemNullContentType, recent), CinematicFeaturedItemContent(recent, onItemClick).asItemContent(),
                        )
                    }
                }
            }
            val live = state.liveItems.value
            // dashboardRow emits nothing for an empty section, so neither its title nor its
            // see-all button appears.
            dashboardRow(Labels.sectionTv, live.isNotEmpty(), { expandedSection = ContentSection.LIVE }) {
                items(live.size, CinematicLiveItemKeyAt({ (it as ContentItem).id }, live), CinematicLiveItemContentTypeAt(CinematicLiveItemNullContentType, live), CinematicLiveItemContent(live, onItemClick).asItemContent())
            }
            // sortedByDescending is stable, so movies with equal or unparsable ratings keep their
            // catalog order.
            val movies = state.movieItems.value.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            dashboardRow(Labels.sectionRecommendedMovies, movies.isNotEmpty(), { expandedSection = ContentSection.MOVIES }) {
                items(movies.size, CinematicPosterItemKeyAt({ (it as ContentItem).id }, movies), CinematicPosterItemContentTypeAt(CinematicPosterItemNullContentType, movies), CinematicPosterItemContent(movies, onItemClick).asItemContent())
            }
            val allSeries = state.seriesItems.value
            dashboardRow(Labels.sectionSeries, allSeries.isNotEmpty(), { expandedSection = ContentSection.SERIES }) {
                // The series row keeps catalog order; only the recommended list below is sorted by
                // rating.
                items(allSeries.size, CinematicGridKeyAt({ (it as ContentItem).id }, allSeries), CinematicGridContentTypeAt(CinematicGridNullContentType, allSeries), CinematicRowPosterContent(allSeries, onItemClick).asItemContent())
            }
            // The five highest-rated series; fewer if the catalog has fewer.
            val recommendedSeries = allSeries.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }.take(5)
            if (recommendedSeries.isNotEmpty()) {
                item(content = Labels.sectionRecommendedSeries)
                val listContent = CinematicListItemContent(recommendedSeries, onItemClick)
                // These are direct items of the outer column, one list entry per series, unlike
                // the rows above that nest a LazyRow inside a single item.
                items(recommendedSeries.size, CinematicListKeyAt({ "recommended:" + it.id }, recommendedSeries).asKey(), CinematicListContentTypeAt(CinematicListNullContentType, recommendedSeries)) { listContent(this, it) }
            }
            // The loading indicator is appended after any rows already loaded.
            if (state.loading.value) item(content = Labels.loadingIndicator)
            // The empty text appears only when all three lists are empty and loading has finished,
            // so it never shows together with the indicator.
            if (all.isEmpty() && !state.loading.value) item(content = Labels.emptyState)
        }
    }
}

/**
 * Shared by every horizontal row so their edges line up.
 */
private val rowPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 18.dp)

/**
 * Adds three items to the outer list: the title, a see-all button and a LazyRow whose content is
 * the given row builder.
 */
private fun LazyListScope.dashboardRow(
    title: @Composable LazyItemScope.() -> Unit,
    visible: Boolean,
    onSeeAll: () -> Unit,
    row: LazyListScope.() -> Unit,
) {
    if (!visible) return
    item(content = title)
    item { TextButton(onClick = onSeeAll, modifier = Modifier.padding(start = 16.dp), content = Labels.seeAll) }
    item { LazyRow(contentPadding = rowPadding, content = row) }
}

/**
 * Maps a section to its list in ContentState; the grid reads it fresh on each recomposition.
 */
private fun sectionItems(state: ContentState, section: ContentSection): List<ContentItem> = when (section) {
    ContentSection.LIVE -> state.liveItems.value
    ContentSection.MOVIES -> state.movieItems.value
    ContentSection.SERIES -> state.seriesItems.value
}

private fun sectionTitle(section: ContentSection): String = when (section) {
    ContentSection.LIVE -> "Canale TV"
    ContentSection.MOVIES -> "Filme"
    ContentSection.SERIES -> "Seriale"
}
