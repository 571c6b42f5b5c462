/*
 * Turns screen intents into ContentState changes and background loads. reload comes first: it
 * fills the live list and favourites and resets loadedSections, which ensureSection then reads so
 * that movies or series load once. Opening an item records it as recent and hands the state's
 * detail holders to a loader launched in the given scope. Playing only sets a PlayableItem in the
 * state for the player to pick up.
 */
package com.dravarix.app

import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the content screens do, phone and TV alike, over one ContentState.
 */
class ContentActions(
    private val api: PrimeViewApi,
    private val identity: DeviceIdentity,
    private val state: ContentState,
    private val scope: CoroutineScope,
) {
    /**
     * A holder seeded with identity. Only reload passes it, to the catalog and favourites loaders;
     * the other calls take identity directly.
     */
    private val currentIdentity = Ref.ObjectRef<DeviceIdentity>().apply { element = identity }

    /** Live catalog (after the content login) and favourites; the other sections load again on their next visit. */
    suspend fun reload() {
        state.loading.value = true
        state.errorMessage.value = null
        // Both loads run one after the other inside one IO hop, so if either fails, the live list,
        // loaded sections and favourites all keep their old values.
        runCatching {
            withContext(Dispatchers.IO) { loadCatalog(api, currentIdentity) to fetchFavorites(api, currentIdentity) }
        }.onSuccess { (live, favorites) ->
            state.liveItems.value = live
            state.loadedSections.value = setOf(ContentSection.LIVE)
            state.favoriteKeys.value = favorites.map { favoriteKey(it.section, it.contentId) }.toSet()
        }.onFailure {
            // Rethrown so that cancelling the caller's coroutine still stops it instead of showing
            // as an error.
            if (it is CancellationException) throw it
            state.errorMessage.value = it.message ?: "Catalogul nu poate fi încărcat."
        }
        state.loading.value = false
        // Runs after loading is cleared; only a selected movie has its details refreshed.
        state.selectedDetailItem.value?.takeIf { it.section == ContentSection.MOVIES }?.let {
            refreshContentDetailsInto(api, identity, it, state.selectedContentDetails, state.detailLoading)
        }
    }

    /** Movies and series load on their first visit. */
    suspend fun ensureSection(section: ContentSection) {
        // A section is marked loaded only on success, so a failed load is tried again on the next
        // call.
        if (section == ContentSection.LIVE || section in state.loadedSections.value) return
        state.loading.value = true
        runCatching { withContext(Dispatchers.IO) { loadSection(api, identity, section) } }
            .onSuccess { items ->
                if (section == ContentSection.MOVIES) state.movieItems.value = items else state.seriesItems.value = items
                state.loadedSections.value = state.loadedSections.value + section
            }
            .onFailure {
                if (it is CancellationException) throw it
                state.errorMessage.value = it.message ?: "Secțiunea nu poate fi încărcată."
            }
        state.loading.value = false
    }

    fun switchFavorite(item: ContentItem) {
        val key = item.favoriteKey()
        // Optimistic: the key set changes before the request. For example, an absent key is added
        // now, and toggleFavorite receives shouldAdd as true.
        val shouldAdd = key !in state.favoriteKeys.value
        state.favoriteKeys.value = if (shouldAdd) state.favoriteKeys.value + key else state.favoriteKeys.value - key
        scope.launch(Dispatchers.IO) { toggleFavorite(shouldAdd, api, identity, item, key, state.favoriteKeys) }
    }

    /** A dashboard item: a channel plays, a movie shows its details, a series its episodes. */
    fun openItem(item: ContentItem) {
        when (item.section) {
            ContentSection.LIVE -> playChannel(item)
            ContentSection.MOVIES -> openMovie(item, tv = true)
            ContentSection.SERIES -> openSeries(item)
        }
    }

    fun openMovie(item: ContentItem, tv: Boolean = false) {
        markRecent(item)
        state.selectedDetailItem.value = item
        state.selectedContentDetails.value = null
        // Raised before the launch so the details open with their spinner; tv only picks which
        // loader fills them.
        state.detailLoading.value = true
        scope.launch {
            if (tv) {
                loadSelectedDetails(api, identity, item, state.selectedContentDetails, state.detailLoading)
            } else {
                loadContentDetailsInto(api, identity, item, state.selectedContentDetails, state.detailLoading)
            }
        }
    }

    fun openSeries(item: ContentItem) {
        markRecent(item)
        state.openedSeries.value = item
        state.selectedDetailItem.value = item
        scope.launch {
            loadSeriesEpisodesInto(
                state.detailLoading, state.errorMessage, api, identity, item,
                state.selectedSeriesTitle, state.selectedSeriesEpisodes, state.selectedDetailItem,
            )
        }
    }

    fun playChannel(item: ContentItem) {
        markRecent(item)
        // Channels fall back to the ts extension; among these play calls, only channels pass true
        // as the fourth argument.
        state.selectedLivePlayerItem.value = PlayableItem(ContentSection.LIVE, item.id, item.containerExtension.ifBlank { "ts" }, true, item.name)
    }

    fun playMovie(item: ContentItem) {
        state.selectedPlayerItem.value = PlayableItem(ContentSection.MOVIES, item.id, item.containerExtension, false, item.name)
    }

    fun playEpisode(episode: EpisodeItem) {
        // The label joins the current series title with the season and episode: Show, 2 and 5 give
        // Show S2 E5.
        state.selectedPlayerItem.value = PlayableItem(
            ContentSection.SERIES, episode.id, episode.containerExtension, false,
            "${state.selectedSeriesTitle.value} S${episode.season} E${episode.episodeNumber}",
        )
    }

    private fun markRecent(item: ContentItem) {
        // Moves the item to the front, removes any equal entry and keeps at most 12: opening B in
        // [A, B, C] gives [B, A, C].
        state.recentItems.value = (listOf(item) + state.recentItems.value.filter { it != item }).take(12)
    }
}
