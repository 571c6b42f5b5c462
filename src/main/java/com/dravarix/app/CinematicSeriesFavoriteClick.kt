/*
 * A no-argument click handler that holds a callback and an item and forwards that item on each
 * call.
 */
package com.dravarix.app

/**
 * Binds one item, so this click always reports that same item.
 */
class CinematicSeriesFavoriteClick(
    private val onItemClick: (ContentItem) -> Unit,
    private val item: ContentItem
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
