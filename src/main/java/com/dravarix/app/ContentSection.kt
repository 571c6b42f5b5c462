/*
 * Lists the three sections a ContentItem can belong to: live, movies and series.
 */
package com.dravarix.app

enum class ContentSection {
    LIVE,
    MOVIES,
    SERIES
}
