package com.dravarix.app

// Default content type for season items: none.
object SeasonItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, whatever its value, null included.
     */
    override fun invoke(item: Any?): Nothing? = null

}
