/*
 * Describes one content entry with its names, images, rating and year, tagged by its
 * ContentSection; no field may be null.
 */
package com.dravarix.app

data class ContentItem(
    val id: String,
    val name: String,
    val categoryName: String,
    val iconUrl: String,
    val backdropUrl: String,
    val description: String,
    val rating: String,
    val year: String,
    val containerExtension: String,
    val section: ContentSection
)
