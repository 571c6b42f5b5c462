/*
 * Immutable display data for one poster tile, including its favorite flag.
 */
package com.dravarix.app.ui.common

data class PosterUiModel(
    val id: String,
    val title: String,
    val category: String,
    val imageUrl: String,
    val year: String,
    val favorite: Boolean,
)
