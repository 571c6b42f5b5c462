/*
 * Maps a list index to the caller-supplied key of that item.
 */
package com.dravarix.app

class SeasonItemsKey(
    private val key: (Any) -> Any,

    private val items: List<Any>,

) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
