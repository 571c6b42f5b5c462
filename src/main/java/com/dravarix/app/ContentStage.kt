/*
 * Hosts everything shown after the licence check. ContentStage builds one ContentActions over a
 * ContentState, starts its reload, formats the licence line and picks the TV dashboard or
 * PhoneContent from the UI mode. PhoneContent keeps tab, search, favourites filter, group and
 * drawer requests in local state and reads the shared ContentState. It stacks views by priority:
 * player, then episodes, then movie details, then the current tab's list, and the back key pops
 * that same stack. MovieDetails and EpisodesScreen draw only from their arguments and report taps
 * through callbacks.
 */
package com.dravarix.app

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.SharedComposables as Labels
import com.dravarix.app.ui.app.MainAppScaffold
import com.dravarix.app.ui.app.PhoneSection
import com.dravarix.app.ui.channels.ChannelUiModel
import com.dravarix.app.ui.channels.ChannelsScreen
import com.dravarix.app.ui.common.PosterUiModel
import com.dravarix.app.ui.movies.MoviesScreen
import com.dravarix.app.ui.series.SeriesScreen
import kotlinx.coroutines.launch

/**
 * The stage past the licence check: the cinematic dashboard on a TV, the tabbed layout on a phone.
 */
@Composable
fun ContentStage(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    bootstrap: DeviceBootstrap,
    state: ContentState = remember { ContentState() },
    onConfigureServer: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Actions are rebuilt only when api, identity or state change, and each new instance triggers
    // another reload through the effect below.
    val actions = remember(api, identity, state) { ContentActions(api, identity, state, scope) }
    LaunchedEffect(actions) { actions.reload() }
    // Null parts are skipped, so type T, status S and neither an expiry nor a trial end give
    // Licență T · S. An expiry is shown instead of the trial end when both exist.
    val licenseLabel = listOfNotNull("Licență ${bootstrap.licenseType}", bootstrap.status, bootstrap.licenseExpiresAt ?: bootstrap.trialEndsAt).joinToString(" · ")
    // Only the UI mode type bits are compared, so the night-mode flags in the same field do not
    // affect TV detection.
    val isTv = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    Box(Modifier.fillMaxSize().background(Color(0xFF020714))) {
        if (isTv) {
            TvDashboard(api, identity, licenseLabel, state, actions, onConfigureServer)
        } else {
            PhoneContent(api, identity, licenseLabel, state, actions, onConfigureServer)
        }
    }
}

/**
 * Phone layout over the shared state. Tab, search, favourites filter, group and drawer requests
 * are remembered here and reset when this leaves composition.
 */
@Composable
private fun PhoneContent(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    licenseLabel: String,
    state: ContentState,
    actions: ContentActions,
    onConfigureServer: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var section by remember { mutableStateOf(PhoneSection.CHANNELS) }
    var searchQuery by remember { mutableStateOf("") }
    var favoriteOnly by remember { mutableStateOf(false) }
    var selectedGroup by remember { mutableStateOf<String?>(null) }
    // Raised by one per tap on the groups button, so repeated taps still give the list screen a
    // new value.
    var drawerOpenRequest by remember { mutableIntStateOf(0) }
    // Back to 0 once the drawer has closed, so a list composed again does not open it by itself.
    val onDrawerOpenChanged: (Boolean) -> Unit = { if (!it) drawerOpenRequest = 0 }
    var drawerCloseRequest by remember { mutableIntStateOf(0) }
    val contentSection = when (section) {
        PhoneSection.CHANNELS -> ContentSection.LIVE
        PhoneSection.MOVIES -> ContentSection.MOVIES
        PhoneSection.SERIES -> ContentSection.SERIES
    }
    // Restarts on each tab change. For channels ensureSection returns at once; for movies and
    // series it loads them once.
    LaunchedEffect(section) { actions.ensureSection(contentSection) }
    val favorites = state.favoriteKeys.value
    val player = state.selectedPlayerItem.value
    val episodes = state.selectedSeriesEpisodes.value
    // Only a movie selection opens details. openSeries also sets selectedDetailItem, and this
    // filter keeps a series from showing as a movie.
    val detail = state.selectedDetailItem.value?.takeIf { it.section == ContentSection.MOVIES }

    // Enabled only while some overlay is up. Each press closes the topmost one, in the same order
    // the content below picks them.
    BackHandler(enabled = player != null || episodes != null || detail != null) {
        when {
            player != null -> state.selectedPlayerItem.value = null
            episodes != null -> state.selectedSeriesEpisodes.value = null
            else -> state.selectedDetailItem.value = null
        }
    }
    // Changing tab clears search, the favourites filter, the group and every overlay. It leaves
    // the live channel selection, so the inline channel player is back when the channels tab
    // returns.
    MainAppScaffold(
        selectedSection = section,
        licenseLabel = licenseLabel,
        searchQuery = searchQuery,
        searchEnabled = player == null && episodes == null && detail == null,
        searchPlaceholder = "Caută în ${section.label.lowercase()}",
        favoritesEnabled = section != PhoneSection.SERIES,
        favoriteOnly = favoriteOnly,
        onSectionSelected = {
            section = it
            searchQuery = ""
            favoriteOnly = false
            selectedGroup = null
            state.selectedPlayerItem.value = null
            state.selectedDetailItem.value = null
            state.selectedSeriesEpisodes.value = null
        },
        onOpenGroups = { drawerOpenRequest++ },
        onSearchQueryChange = { searchQuery = it },
        onToggleFavorites = { favoriteOnly = !favoriteOnly },
        onReload = {
            scope.launch {
                // Order matters: reload resets the loaded sections to channels only, and only then
                // can ensureSection fetch the current movies or series tab again. In the other
                // order, ensureSection would see the tab as still loaded and skip it.
                actions.reload()
                actions.ensureSection(contentSection)
            }
        },
        onConfigureServer = onConfigureServer,
    ) {
        // The first match wins, so a full-screen player hides episodes and details, and episodes
        // hide movie details.
        when {
            player != null -> PlaybackPlayer(player, api, identity, inline = false, onBack = { state.selectedPlayerItem.value = null })
            // The favourite button acts on openedSeries, the series whose episodes are listed, not
            // on an episode.
            episodes != null -> EpisodesScreen(
                state.selectedSeriesTitle.value, episodes, state.openedSeries.value?.favoriteKey() in favorites,
                onBack = { state.selectedSeriesEpisodes.value = null },
                onToggleFavorite = { state.openedSeries.value?.let(actions::switchFavorite) },
                onPlay = actions::playEpisode,
            )
            // The trailer opens only once details have loaded with a trailer URL; before that, the
            // tap does nothing.
            detail != null -> MovieDetails(
                detail, state.selectedContentDetails.value, state.detailLoading.value, detail.favoriteKey() in favorites, Labels.backPlain,
                onBack = { state.selectedDetailItem.value = null },
                onToggleFavorite = { actions.switchFavorite(detail) },
                onPlay = { actions.playMovie(detail) },
                onTrailer = { state.selectedContentDetails.value?.trailerUrl?.let { openUrl(context, it) } },
            )
            section == PhoneSection.CHANNELS -> {
                val live = state.selectedLivePlayerItem.value
                // Favourite flags are recomputed from the shared key set on each recomposition,
                // and a selected id missing from the live list is ignored.
                ChannelsScreen(
                    channels = state.liveItems.value.map { ChannelUiModel(it.id, it.name, it.categoryName, it.iconUrl, it.favoriteKey() in favorites) },
                    selectedChannelId = live?.contentId,
                    selectedGroup = selectedGroup,
                    favoriteOnly = favoriteOnly,
                    searchQuery = searchQuery,
                    drawerOpenRequest = drawerOpenRequest,
                    drawerCloseRequest = drawerCloseRequest,
                    loading = state.loading.value,
                    errorMessage = state.errorMessage.value,
                    onDrawerOpenChanged = onDrawerOpenChanged,
                    onSelectAll = { selectedGroup = null; favoriteOnly = false },
                    onSelectFavorites = { favoriteOnly = true },
                    onSelectGroup = { selectedGroup = it; favoriteOnly = false },
                    onChannelSelected = { id -> state.liveItems.value.firstOrNull { it.id == id }?.let(actions::playChannel) },
                ) {
                    if (live != null) {
                        // Keyed on the playable item, so picking another channel throws away the
                        // old player's composition state and builds a fresh player.
                        key(live) { PlaybackPlayer(live, api, identity, inline = true) }
                        val channel = state.liveItems.value.firstOrNull { it.id == live.contentId }
                        // The button is left out when the playing channel is no longer in the live
                        // list.
                        if (channel != null) {
                            TextButton(onClick = { actions.switchFavorite(channel) }) {
                                FavoriteLabel(channel.favoriteKey() in favorites)
                            }
                        }
                    }
                }
            }
            // Movies get the favourites filter. The series branch below does not, which matches
            // favoritesEnabled, and it counts detailLoading as loading because opening a series
            // fetches episodes while this list is still on screen.
            section == PhoneSection.MOVIES -> MoviesScreen(
                movies = state.movieItems.value.map { it.toPoster(it.favoriteKey() in favorites) },
                selectedCategory = selectedGroup,
                searchQuery = searchQuery,
                favoriteOnly = favoriteOnly,
                drawerOpenRequest = drawerOpenRequest,
                drawerCloseRequest = drawerCloseRequest,
                loading = state.loading.value,
                errorMessage = state.errorMessage.value,
                onDrawerOpenChanged = onDrawerOpenChanged,
                onSelectAll = { selectedGroup = null; favoriteOnly = false },
                onSelectFavorites = { favoriteOnly = true },
                onCategorySelected = { selectedGroup = it; favoriteOnly = false },
                onMovieSelected = { id -> state.movieItems.value.firstOrNull { it.id == id }?.let { actions.openMovie(it) } },
            )
            else -> SeriesScreen(
                series = state.seriesItems.value.map { it.toPoster(it.favoriteKey() in favorites) },
                selectedCategory = selectedGroup,
                searchQuery = searchQuery,
                drawerOpenRequest = drawerOpenRequest,
                drawerCloseRequest = drawerCloseRequest,
                loading = state.loading.value || state.detailLoading.value,
                errorMessage = state.errorMessage.value,
                onDrawerOpenChanged = onDrawerOpenChanged,
                onSelectAll = { selectedGroup = null },
                onCategorySelected = { selectedGroup = it },
                onSeriesSelected = { id ->
                    state.seriesItems.value.firstOrNull { it.id == id }?.let(actions::openSeries)
                },
            )
        }
    }
}

/**
 * Passes id, name, category, icon URL and year by position, then the favourite flag.
 */
private fun ContentItem.toPoster(favorite: Boolean) = PosterUiModel(id, name, categoryName, iconUrl, year, favorite)

@Composable
fun FavoriteLabel(favorite: Boolean) {
    Text(if (favorite) "♥ Preferat" else "♡ Adaugă la preferate", color = if (favorite) Color(0xFFFF5575) else Color.White)
}

/**
 * The movie page draws the list item at once, and the loaded details fill in below the title when
 * they arrive.
 */
@Composable
fun MovieDetails(
    item: ContentItem,
    details: ContentDetails?,
    loading: Boolean,
    favorite: Boolean,
    backLabel: @Composable RowScope.() -> Unit,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPlay: () -> Unit,
    onTrailer: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // For the backdrop, the details' backdrop is used once loaded, otherwise the item's
        // backdrop, otherwise its icon.
        RemoteImage(details?.backdropUrl ?: item.backdropUrl.ifBlank { item.iconUrl }, item.name, Modifier.fillMaxWidth().height(200.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBack, content = backLabel)
            TextButton(onClick = onToggleFavorite) { FavoriteLabel(favorite) }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(item.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            if (loading) CircularProgressIndicator(Modifier.padding(12.dp))
            details?.let {
                // Shows year, genre and a star-prefixed rating with blank parts dropped: year Y, a
                // blank genre and rating 7.5 give Y · ★ 7.5.
                Text(listOf(it.year, it.genre, it.rating.takeIf { r -> r.isNotBlank() }?.let { r -> "★ $r" }.orEmpty()).filter { s -> s.isNotBlank() }.joinToString(" · "), color = Color(0xFF9AA6BD))
                Text(it.description, Modifier.padding(vertical = 10.dp), color = Color(0xFFC8D2E4))
                if (it.actors.isNotEmpty()) Text("Distribuție: ${it.actors.joinToString(", ")}", color = Color(0xFF9AA6BD))
                if (it.director.isNotBlank()) Text("Regia: ${it.director}", color = Color(0xFF9AA6BD))
            }
            Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onPlay) { Text("▶ Redă") }
                // There is no trailer button until the details hold a non-blank trailer URL.
                if (!details?.trailerUrl.isNullOrBlank()) OutlinedButton(onClick = onTrailer, content = Labels.trailer)
            }
        }
    }
}

/**
 * Shows season chips over an episode list. The chips follow the order in which seasons first
 * appear, so the episodes should already be sorted by season.
 */
@Composable
fun EpisodesScreen(
    title: String,
    episodes: List<EpisodeItem>,
    favorite: Boolean,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onPlay: (EpisodeItem) -> Unit,
) {
    // Both this and the selection below reset when a new episode list arrives. The selection goes
    // back to the first season, or to an empty string that matches nothing when there are no
    // episodes.
    val seasons = remember(episodes) { episodes.map { it.season }.distinct() }
    val selectedSeason = remember(episodes) { mutableStateOf(seasons.firstOrNull().orEmpty()) }
    val seasonContent = remember(seasons) { SeasonItemContent(seasons, selectedSeason) }
    // Filtered again on every recomposition; the remember below compares lists by value, so an
    // equal result keeps the same content object.
    val seasonEpisodes = episodes.filter { it.season == selectedSeason.value }
    val episodeContent = remember(seasonEpisodes, onPlay) { EpisodeItemContent(seasonEpisodes, onPlay) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TextButton(onClick = onBack, content = Labels.backToSeries)
            TextButton(onClick = onToggleFavorite) { FavoriteLabel(favorite) }
        }
        Text(title, Modifier.padding(horizontal = 16.dp), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        LazyRow(Modifier.padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Season names serve as their own keys, and they are unique because the list was made
            // distinct.
            items(seasons.size, SeasonItemsKey({ it }, seasons), SeasonItemsContentType(SeasonItemsDefaultContentType, seasons)) { seasonContent(this, it) }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Episode ids are the keys, so they must be unique within a season, as lazy list keys
            // must be.
            items(
                seasonEpisodes.size,
                EpisodeItemsKey({ (it as EpisodeItem).id }, seasonEpisodes),
                EpisodeItemsContentType(EpisodeItemsDefaultContentType, seasonEpisodes),
            ) { episodeContent(this, it) }
        }
    }
}
