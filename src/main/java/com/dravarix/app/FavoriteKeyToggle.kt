/*
 * Assigns a new set rather than changing the old one, so Compose state observers see the change.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState

suspend fun toggleFavoriteKey(
    shouldAdd: Boolean,
    key: String,
    favoriteKeys: MutableState<Set<String>>
) {
    favoriteKeys.value =
        if (shouldAdd) favoriteKeys.value - key else favoriteKeys.value + key
}
