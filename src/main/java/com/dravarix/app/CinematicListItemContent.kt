/*
 * Holds the items and a click callback, and as a composable callable draws the entry at an index
 * as a CinematicListCard wired to that callback.
 */
package com.dravarix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CinematicListItemContent(
    private val items: List<ContentItem>,
    private val onItemClick: (ContentItem) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Index must be within items; the card's click passes on this same item.
        val item = items[index]
        CinematicListCard(item) { onItemClick(item) }
    }
}
