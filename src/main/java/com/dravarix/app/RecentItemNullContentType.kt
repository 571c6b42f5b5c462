/*
 * Content-type function that gives every recent item the same null type.
 */
package com.dravarix.app

/**
 * Yields null for every item, whatever the item holds.
 */
object RecentItemNullContentType : (ContentItem) -> Any? {
    override fun invoke(item: ContentItem): Any? =
        null
}
