/*
 * Stream the backend prepared for playback: URL, optional MIME type, mode and optional expiry.
 */
package com.dravarix.app

data class PreparedStream(
    val url: String,
    val mimeType: String?,
    val mode: String,
    val expiresAt: String?
)
