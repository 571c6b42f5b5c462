/*
 * Fetches an item's full details on the IO dispatcher into Compose state, or builds partial
 * details from the list item if the fetch throws.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadContentDetailsInto(
    api: PrimeViewApi,
    currentIdentity: DeviceIdentity,
    item: ContentItem,
    selectedContentDetails: MutableState<ContentDetails?>,
    detailLoading: MutableState<Boolean>
) {
    // Any exception from the fetch is caught here and leads to the fallback below.
    val result = runCatching { withContext(Dispatchers.IO) { loadContentDetails(api, currentIdentity, item) } }

    if (result.isSuccess) {
        selectedContentDetails.value = result.getOrThrow()
    }

    // Fall back to the details already known from the list item
    if (result.isFailure) {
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
    // Runs on both paths; this function only clears the flag and never sets it.
    detailLoading.value = false
}
