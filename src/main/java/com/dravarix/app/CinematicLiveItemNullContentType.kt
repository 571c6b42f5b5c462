/*
 * A stateless singleton, so one shared instance serves every caller needing this one-argument
 * function.
 */
package com.dravarix.app

object CinematicLiveItemNullContentType : Function1<Any?, Any?> {
    /**
     * Ignores the item and always returns null, for every input.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
