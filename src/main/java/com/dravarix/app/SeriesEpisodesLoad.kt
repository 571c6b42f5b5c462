/*
 * Loads a series' episodes on the IO dispatcher and, on success, stores the title and episodes and
 * clears the selected detail item. On failure it only sets an error message.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesEpisodesInto(
    detailLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: PrimeViewApi,
    currentIdentity: DeviceIdentity,
    detailItem: ContentItem,
    selectedSeriesTitle: MutableState<String>,
    selectedSeriesEpisodes: MutableState<List<EpisodeItem>?>,
    selectedDetailItem: MutableState<ContentItem?>
) {
    // Any earlier error is cleared before the fetch, so a retry does not keep showing an old
    // message.
    detailLoading.value = true
    errorMessage.value = null
    val result = runCatching {
        withContext(Dispatchers.IO) {
            loadSeriesEpisodes(api, currentIdentity, detailItem.id)
        }
    }
    if (result.isSuccess) {
        val episodes = result.getOrThrow()
        selectedSeriesTitle.value = detailItem.name
        selectedSeriesEpisodes.value = episodes
        // The detail item is cleared only on success, so after a failure it stays selected.
        selectedDetailItem.value = null
    }
    if (result.isFailure) {
        errorMessage.value = "Episoadele nu sunt disponibile momentan."
    }
    detailLoading.value = false
}
