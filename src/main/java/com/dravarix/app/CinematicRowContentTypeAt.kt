/*
 * Gives the content type for an index by applying contentType to that item.
 */
package com.dravarix.app

class CinematicRowContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ContentItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
