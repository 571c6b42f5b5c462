/*
 * Holds the extra details of one content item; only the trailer URL may be null.
 */
package com.dravarix.app

data class ContentDetails(
    val description: String,
    val actors: List<String>,
    val director: String,
    val genre: String,
    val rating: String,
    val year: String,
    val trailerUrl: String?,
    val backdropUrl: String
)
