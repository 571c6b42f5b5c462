/*
 * Turns the backend's content query replies into app models: the account check, section catalogs,
 * item details and series episodes. Each call takes the reply text from queryContent and parses it
 * with org.json. Fields are read through opt getters, so absent keys become empty strings or
 * defaults; only the explicit checks throw PrimeViewApiException.
 */
package com.dravarix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream-style content through the backend's content query. These calls block: run them off the
 * main thread.
 */
fun authenticateXui(api: PrimeViewApi, identity: DeviceIdentity) {
    val account = JSONObject(api.queryContent(identity, null))
    // Passes only when user_info.auth is exactly 1; a missing user_info or auth field counts as a
    // failure.
    if (account.optJSONObject("user_info")?.optInt("auth", 0) != 1) {
        throw PrimeViewApiException("Contul de conținut nu este activ.")
    }
}

fun loadContentSection(api: PrimeViewApi, identity: DeviceIdentity, section: ContentSection): List<ContentItem> {
    // Each section pairs a categories action with an items action, and they are queried in that
    // order.
    val (categoriesAction, itemsAction) = when (section) {
        ContentSection.LIVE -> "get_live_categories" to "get_live_streams"
        ContentSection.MOVIES -> "get_vod_categories" to "get_vod_streams"
        ContentSection.SERIES -> "get_series_categories" to "get_series"
    }
    // Maps category id to name; when ids repeat, the last name is kept.
    val categories = JSONArray(api.queryContent(identity, categoriesAction)).objects()
        .associate { it.optString("category_id") to it.optString("category_name") }
    // Unknown category ids give an empty category. year falls back to the first four characters of
    // releaseDate, and live items without container_extension get ts.
    return JSONArray(api.queryContent(identity, itemsAction)).objects().map { item ->
        ContentItem(
            id = item.optString(if (section == ContentSection.SERIES) "series_id" else "stream_id"),
            name = item.optString("name"),
            categoryName = categories[item.optString("category_id")].orEmpty(),
            iconUrl = item.optString(if (section == ContentSection.SERIES) "cover" else "stream_icon"),
            backdropUrl = item.optJSONArray("backdrop_path")?.optString(0).orEmpty(),
            description = item.optString("plot"),
            rating = item.optString("rating"),
            year = item.optString("year").ifBlank { item.optString("releaseDate").take(4) },
            containerExtension = item.optString("container_extension", if (section == ContentSection.LIVE) "ts" else ""),
            section = section,
        )
    }
}

fun loadContentDetails(api: PrimeViewApi, identity: DeviceIdentity, item: ContentItem): ContentDetails {
    val data = when (item.section) {
        ContentSection.MOVIES -> api.queryContent(identity, "get_vod_info", mapOf("vod_id" to item.id))
        ContentSection.SERIES -> api.queryContent(identity, "get_series_info", mapOf("series_id" to item.id))
        ContentSection.LIVE -> throw PrimeViewApiException("Canalele nu au detalii.")
    }
    val info = JSONObject(data).optJSONObject("info") ?: throw PrimeViewApiException("Detaliile lipsesc.")
    val trailer = info.optString("youtube_trailer").trim()
    // Each field prefers the details reply and falls back to the list item. A cast of " A, B,, "
    // becomes [A, B], and year tries releasedate, then releaseDate, cut to four characters.
    return ContentDetails(
        description = info.optString("plot").ifBlank { item.description },
        actors = info.optString("cast").split(',').map { it.trim() }.filter { it.isNotEmpty() },
        director = info.optString("director"),
        genre = info.optString("genre").ifBlank { item.categoryName },
        rating = info.optString("rating").ifBlank { item.rating },
        year = info.optString("releasedate").ifBlank { info.optString("releaseDate") }.take(4).ifBlank { item.year },
        trailerUrl = when {
            // Text that does not start with http is treated as a YouTube video id and put into a
            // watch URL.
            trailer.isEmpty() -> null
            trailer.startsWith("http") -> trailer
            else -> "https://www.youtube.com/watch?v=$trailer"
        },
        backdropUrl = info.optJSONArray("backdrop_path")?.optString(0).orEmpty()
            .ifBlank { item.backdropUrl.ifBlank { item.iconUrl } },
    )
}

fun loadSeriesEpisodes(api: PrimeViewApi, identity: DeviceIdentity, seriesId: String): List<EpisodeItem> {
    // A reply with no episodes object gives an empty list, not an error.
    val episodes = JSONObject(api.queryContent(identity, "get_series_info", mapOf("series_id" to seriesId)))
        .optJSONObject("episodes") ?: return emptyList()
    // Each episode takes its own season field, or else its group key. The sort puts numeric
    // seasons first in number order and the others last by name, then orders by episode number:
    // seasons 10, 2 and x come out as 2, 10, x.
    return episodes.keys().asSequence().flatMap { season ->
        (episodes.optJSONArray(season) ?: JSONArray()).objects().map { episode ->
            EpisodeItem(
                id = episode.optString("id"),
                season = episode.optString("season", season),
                episodeNumber = episode.optInt("episode_num"),
                title = episode.optString("title"),
                containerExtension = episode.optString("container_extension"),
            )
        }
    }.sortedWith(compareBy({ it.season.toIntOrNull() ?: Int.MAX_VALUE }, { it.season }, { it.episodeNumber })).toList()
}

/**
 * Positions that hold no JSON object, such as nulls or numbers, are skipped.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
