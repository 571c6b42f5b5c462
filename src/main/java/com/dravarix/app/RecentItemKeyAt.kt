/*
 * Adapts a per-item key function to the index lookups a lazy list makes over the captured list.
 */
package com.dravarix.app

/**
 * Maps an index to that item's key; out-of-range indexes throw.
 */
class RecentItemKeyAt(
    private val key: (ContentItem) -> Any?,
    private val items: List<ContentItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
