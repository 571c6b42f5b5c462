/*
 * Click handlers and button labels for choosing a season and an episode. Each season action writes
 * its captured season into the shared selected-season state; the two classes behave identically,
 * as do the two label composables. EpisodeClickAction passes its captured episode to the given
 * callback.
 */
package com.dravarix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SeasonSelectAction(private val season: String, private val selectedSeason: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedSeason.value = season
    }
}

class OutlinedSeasonSelectAction(private val season: String, private val selectedSeason: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedSeason.value = season
    }
}

@Composable
fun SeasonButtonContent(season: String) {
    Text("Sezonul $season")
}

@Composable
fun OutlinedSeasonButtonContent(season: String) {
    Text("Sezonul $season")
}

class EpisodeClickAction(private val onEpisodeClick: (EpisodeItem) -> Unit, private val episode: EpisodeItem) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(episode)
    }
}
