/*
 * Adapts a per-item content-type function into one taking an index, looking the item up in the
 * held list on each call.
 */
package com.dravarix.app

/**
 * Maps an index to that item's content type; out-of-range indexes throw.
 */
class CinematicListContentTypeAt(
    private val contentType: (ContentItem) -> Any?,
    private val items: List<ContentItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
