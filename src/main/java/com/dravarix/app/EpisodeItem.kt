/*
 * One episode of a series: id, season label, episode number, title and file extension.
 */
package com.dravarix.app

data class EpisodeItem(
    val id: String,
    val season: String,
    val episodeNumber: Int,
    val title: String,
    val containerExtension: String
)
