/*
 * Passes the add flag, the favourite key and the shared favoriteKeys state straight on to
 * toggleFavoriteKey.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState

/**
 * The backend refused the change: the optimistic favourite mark is rolled back.
 */
suspend fun showFavoriteError(shouldAdd: Boolean, key: String, favoriteKeys: MutableState<Set<String>>) {
    toggleFavoriteKey(shouldAdd, key, favoriteKeys)
}
