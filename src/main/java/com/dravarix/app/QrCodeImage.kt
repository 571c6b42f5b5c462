/*
 * Decodes the Base64 text after a data URL's first comma into a Compose bitmap, returning null
 * when the payload is missing, malformed or not an image.
 */
package com.dravarix.app

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

fun decodeDataUrlImage(dataUrl: String): ImageBitmap? {
    val base64 = dataUrl.substringAfter(',', "")
    if (base64.isBlank()) return null
    return runCatching {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}
