/*
 * Sends an add or remove favorite request for one item; on failure, showFavoriteError runs on the
 * main dispatcher.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun toggleFavorite(
    shouldAdd: Boolean,
    api: PrimeViewApi,
    identity: DeviceIdentity,
    item: ContentItem,
    key: String,
    favoriteKeys: MutableState<Set<String>>,
) {
    runCatching {
        if (shouldAdd) {
            api.addFavorite(identity, item.toPrimeViewFavorite())
        } else {
            api.removeFavorite(identity, item.section.name, item.id)
        }
    }.onFailure {
        // Dispatching to Main lets the handler update favoriteKeys, a Compose state, on the UI
        // thread.
        withContext(Dispatchers.Main) {
            showFavoriteError(shouldAdd, key, favoriteKeys)
        }
    }
}

private fun ContentItem.toPrimeViewFavorite(): PrimeViewFavorite {
    return PrimeViewFavorite(
        section = section.name,
        contentId = id,
        title = name,
        imageUrl = iconUrl.ifBlank { backdropUrl },
        category = categoryName,
    )
}
