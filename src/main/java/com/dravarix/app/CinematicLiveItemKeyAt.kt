/*
 * Gives the key for an index by passing the item at that index to key.
 */
package com.dravarix.app

class CinematicLiveItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<ContentItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
