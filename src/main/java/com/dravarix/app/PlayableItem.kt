package com.dravarix.app

/**
 * What the player opens: a channel, a movie or an episode (contentId is the episode id for series).
 */
data class PlayableItem(
    val section: ContentSection,
    val contentId: String,
    val extension: String,
    val isLive: Boolean,
    val title: String
)
