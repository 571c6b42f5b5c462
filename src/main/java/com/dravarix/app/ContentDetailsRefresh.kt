package com.dravarix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun refreshContentDetailsInto(
    api: PrimeViewApi,
    currentIdentity: DeviceIdentity,
    item: ContentItem,
    selectedContentDetails: MutableState<ContentDetails?>,
    detailLoading: MutableState<Boolean>
) {
    val result = runCatching {
        // Only the fetch moves to IO. Results are written to state on the calling context.
        withContext(Dispatchers.IO) {
            loadContentDetails(
                api,
                currentIdentity,
                item
            )
        }
    }

    if (result.isSuccess) {
        selectedContentDetails.value = result.getOrThrow()
    }

    // Fall back to the details already known from the list item
    if (result.isFailure) {
        // Fields the list item lacks get empty values: no actors, a blank director and no
        // trailer. The cover falls back from a blank backdrop to the icon.
        selectedContentDetails.value = ContentDetails(
            description = item.description,
            actors = emptyList(),
            director = "",
            genre = item.categoryName,
            rating = item.rating,
            year = item.year,
            trailerUrl = null,
            backdropUrl = item.backdropUrl.ifBlank { item.iconUrl }
        )
    }
    // This always resets, and this function never raises the flag itself.
    detailLoading.value = false
}
