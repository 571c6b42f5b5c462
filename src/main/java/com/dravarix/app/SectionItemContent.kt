/*
 * Draws the item at an index in a section's lazy list: a channel card in the live section, a
 * poster card otherwise, each sending clicks to onItemClick with that item.
 */
package com.dravarix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class SectionItemContent(
    private val items: List<ContentItem>,
    private val selectedSection: ContentSection,
    private val onItemClick: (ContentItem) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, so the list's item count must match this list.
        val item = items[index]
        // Only LIVE gets channel cards; every other section, including any added later, gets
        // poster cards.
        if (selectedSection == ContentSection.LIVE) {
            LiveChannelCard(item) { onItemClick(item) }
        } else {
            PosterCard(item) { onItemClick(item) }
        }
    }
}
