/*
 * Checks that a server address answers a health request before saving it, then clears the app's
 * loaded content and selections so everything reloads from the new server. The busy flag and
 * status message report progress and errors.
 */
package com.dravarix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveServerSettings(
    serverSettingsBusy: MutableState<Boolean>,
    serverSettingsMessage: MutableState<String?>,
    apiUrl: String,
    serverConfigStore: ServerConfigStore,
    serverConfig: MutableState<ServerConfig?>,
    liveItems: MutableState<List<ContentItem>>,
    movieItems: MutableState<List<ContentItem>>,
    seriesItems: MutableState<List<ContentItem>>,
    loadedSections: MutableState<Set<ContentSection>>,
    selectedPlayerItem: MutableState<PlayableItem?>,
    selectedLivePlayerItem: MutableState<PlayableItem?>,
    selectedDetailItem: MutableState<ContentItem?>,
    selectedSeriesEpisodes: MutableState<List<EpisodeItem>?>,
    errorMessage: MutableState<String?>,
    stage: MutableState<AppStage>,
    showServerSettings: MutableState<Boolean>
) {
    serverSettingsBusy.value = true
    serverSettingsMessage.value = "Verific serverul…"
    runCatching {
        val cleanApiUrl = ServerConfigStore.normalizeRequired(apiUrl)
        // The health call only has to not throw; its result is unused, and a failure skips the
        // save.
        withContext(Dispatchers.IO) { fetchHealthVersion(cleanApiUrl) }
        serverConfigStore.save(cleanApiUrl)
    }.onSuccess { saved ->
        serverConfig.value = saved
        // Cached lists and selections came from the old server, so they are cleared and the stage
        // returns to LOADING.
        liveItems.value = emptyList()
        movieItems.value = emptyList()
        seriesItems.value = emptyList()
        loadedSections.value = emptySet()
        selectedPlayerItem.value = null
        selectedLivePlayerItem.value = null
        selectedDetailItem.value = null
        selectedSeriesEpisodes.value = null
        errorMessage.value = null
        stage.value = AppStage.LOADING
        serverSettingsMessage.value = null
        showServerSettings.value = false
    }.onFailure { error ->
        serverSettingsMessage.value = error.message ?: "Serverul nu poate fi contactat."
    }
    // Runs after either branch, so the busy flag clears on success or failure.
    serverSettingsBusy.value = false
}
