package com.dravarix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSelectedDetails(
    api: PrimeViewApi,
    identity: DeviceIdentity,
    item: ContentItem,
    selectedContentDetails: MutableState<ContentDetails?>,
    detailLoading: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) {
            loadContentDetails(api, identity, item)
        }
    }.onSuccess { details ->
        selectedContentDetails.value = details
    }.onFailure {
        // On any failure, details are built from the list item itself. The background uses the
        // icon when the backdrop is blank.
        selectedContentDetails.value = ContentDetails(
            description = item.description,
            actors = emptyList(),
            trailerUrl = "",
            genre = item.categoryName,
            rating = item.rating,
            year = item.year,
            director = "",
            backdropUrl = item.backdropUrl.ifBlank { null } ?: item.iconUrl
        )
    }
    // Cleared after success or fallback alike.
    detailLoading.value = false
}
