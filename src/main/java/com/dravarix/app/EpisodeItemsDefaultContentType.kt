package com.dravarix.app

// Default content type for episode items: none.
object EpisodeItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, whatever its value, null included.
     */
    override fun invoke(item: Any?): Nothing? = null

}
