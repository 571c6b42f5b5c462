/*
 * Holds one saved favorite, a content id within a section, with optional display details.
 */
package com.dravarix.app

data class PrimeViewFavorite(
    val section: String,
    val contentId: String,
    val title: String,
    val imageUrl: String?,
    val category: String?
)
