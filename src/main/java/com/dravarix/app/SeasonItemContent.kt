/*
 * Renders one season button of a lazy list, looking up the season by index and comparing it with
 * the shared selected-season state. The selected season shows as a filled Button and every other
 * season as an OutlinedButton, each remembering its select action keyed on the state and the
 * season.
 */
package com.dravarix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SeasonItemContent(
    private val items: List<String>,
    private val selectedSeason: MutableState<String>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val season = items[index]

        // Reading selectedSeason.value here makes a change to the selection recompose the items,
        // which moves the filled style.
        if (season == selectedSeason.value) {
            Button(
                onClick = remember(
                    selectedSeason,
                    season
                ) { SeasonSelectAction(season = season, selectedSeason = selectedSeason) },
                content = { SeasonButtonContent(
                    season = season,
                ) }
            )
        } else {
            OutlinedButton(
                onClick = remember(
                    selectedSeason,
                    season
                ) { OutlinedSeasonSelectAction(season = season, selectedSeason = selectedSeason) },
                content = { OutlinedSeasonButtonContent(
                    season = season,
                ) }
            )
        }
    }
}
