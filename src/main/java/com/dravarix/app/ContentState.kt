/*
 * Holds the content stage's item lists, loaded sections, selections, favorites and recent items as
 * separate Compose states, so a composable reading one field recomposes only when that field
 * changes, and builds the string keys favorites are stored under.
 */
package com.dravarix.app

import androidx.compose.runtime.mutableStateOf

/**
 * The content stage's lists and selections; the app keeps one so that a server change can clear it.
 */
class ContentState {
    val liveItems = mutableStateOf<List<ContentItem>>(emptyList())
    val movieItems = mutableStateOf<List<ContentItem>>(emptyList())
    val seriesItems = mutableStateOf<List<ContentItem>>(emptyList())
    /**
     * Sections whose lists have already been fetched; an empty set means none have been.
     */
    val loadedSections = mutableStateOf<Set<ContentSection>>(emptySet())
    val selectedPlayerItem = mutableStateOf<PlayableItem?>(null)
    val selectedLivePlayerItem = mutableStateOf<PlayableItem?>(null)
    val selectedDetailItem = mutableStateOf<ContentItem?>(null)
    val selectedContentDetails = mutableStateOf<ContentDetails?>(null)
    val selectedSeriesEpisodes = mutableStateOf<List<EpisodeItem>?>(null)
    val selectedSeriesTitle = mutableStateOf("")
    val openedSeries = mutableStateOf<ContentItem?>(null)
    val detailLoading = mutableStateOf(false)
    val loading = mutableStateOf(false)
    val errorMessage = mutableStateOf<String?>(null)
    val favoriteKeys = mutableStateOf<Set<String>>(emptySet())
    val recentItems = mutableStateOf<List<ContentItem>>(emptyList())
}

/**
 * Joins section and id with a colon, e.g. section "LIVE" and id "42" give "LIVE:42", so equal ids
 * in different sections stay distinct.
 */
fun favoriteKey(section: String, contentId: String): String = "$section:$contentId"

/**
 * Uses the enum constant's name as the section text, so keys built here match keys built from that
 * same name string.
 */
fun ContentItem.favoriteKey(): String = favoriteKey(section.name, id)
