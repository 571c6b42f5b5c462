/*
 * Renders a channel browser screen by deriving a sorted list of groups with counts and a filtered
 * channel list from the caller's state. It passes the groups to a side drawer and stacks a player
 * area, a header with the visible count, a loading indicator and a scrolling channel list inside
 * it. The caller owns all filter and selection state, which changes only through the callbacks.
 * Group names are accent-stripped and lowercased before a substring match assigns each one a sort
 * rank.
 */
package com.dravarix.app.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer

@Composable
fun ChannelsScreen(
    channels: List<ChannelUiModel>,
    selectedChannelId: String?,
    selectedGroup: String?,
    favoriteOnly: Boolean,
    searchQuery: String,
    drawerOpenRequest: Int,
    drawerCloseRequest: Int,
    loading: Boolean,
    errorMessage: String?,
    onDrawerOpenChanged: (Boolean) -> Unit,
    onSelectAll: () -> Unit,
    onSelectFavorites: () -> Unit,
    onSelectGroup: (String) -> Unit,
    onChannelSelected: (String) -> Unit,
    playerContent: @Composable () -> Unit
) {
    // Blank group names are bucketed as "Altele". Because sortedBy is stable and groupBy keeps
    // first-appearance order, groups of equal rank stay in list order. For example, "Sport
    // Premium", "Filme" and "România Premium" rank 3, 4 and 0, so they sort as România Premium,
    // Sport Premium, Filme.
    val groups = remember(channels) {
        channels
            .groupBy { channel ->
                channel.groupName.ifBlank { "Altele" }
            }
            .map { (name, group) ->
                ChannelGroupUiModel(name, group.size)
            }
            .sortedBy { group -> channelGroupPriority(group.name) }
    }
    // A channel must pass all three tests. Blank groups map to "Altele" here too, so they match
    // the drawer's group names. Search looks only at the raw groupName, so typing "Altele" does
    // not find blank-group channels.
    val filteredChannels = remember(channels, selectedGroup, favoriteOnly, searchQuery) {
        channels.filter { channel ->
            (!favoriteOnly || channel.favorite) &&
                (selectedGroup == null || channel.groupName.ifBlank { "Altele" } == selectedGroup) &&
                (searchQuery.isBlank() || channel.name.contains(searchQuery, ignoreCase = true) || channel.groupName.contains(searchQuery, ignoreCase = true))
        }
    }

    ChannelDrawer(
        title = "Grupe canale",
        allLabel = "Toate",
        openRequest = drawerOpenRequest,
        closeRequest = drawerCloseRequest,
        groups = groups,
        selectedGroup = selectedGroup,
        favoriteOnly = favoriteOnly,
        totalCount = channels.size,
        favoriteCount = channels.count { it.favorite },
        showFavorites = true,
        onOpenChanged = onDrawerOpenChanged,
        onSelectAll = onSelectAll,
        onSelectFavorites = onSelectFavorites,
        onSelectGroup = onSelectGroup
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // With no channel selected, a 16:9 placeholder stands in for the player so the layout
            // below stays at the same height.
            if (selectedChannelId == null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Color(0xFF07101F)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("ROTV Live", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 24.sp)
                        Text("Selectează un canal", modifier = Modifier.padding(top = 6.dp), color = Color(0xFF8FA1BC))
                    }
                }
            } else {
                playerContent()
            }
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
                // The favourites filter takes precedence over a selected group in the title.
                Text(if (favoriteOnly) "Favorite" else selectedGroup ?: "Toate", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text("${filteredChannels.size} canale", color = Color(0xFF8FA1BC), fontSize = 12.sp)
            }
            if (loading) {
                Box(modifier = Modifier.fillMaxWidth().padding(20.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            // weight(1f) gives the list whatever height is left in the Column after the player and
            // header.
            LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                if (errorMessage != null) {
                    item {
                        Text(errorMessage, modifier = Modifier.padding(14.dp), color = Color(0xFFFF7085))
                    }
                }
                // Items are keyed by id, and LazyColumn rejects duplicate keys, so channel ids
                // must be unique.
                items(filteredChannels, key = { it.id }) { channel ->
                    ChannelRow(
                        channel = channel,
                        selected = channel.id == selectedChannelId,
                        onClick = { onChannelSelected(channel.id) }
                    )
                }
                // The empty message is suppressed while loading. It can still appear below an
                // error message.
                if (!loading && filteredChannels.isEmpty()) {
                    item { AppEmptyState("Niciun canal găsit.") }
                }
            }
        }
    }
}

/**
 * NFD splits letters like "ă" into a base letter plus a combining mark, and \p{M}+ removes the
 * mark, so " România Premium " becomes "romania premium".
 */
private fun normalizedGroupName(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .trim()
        .lowercase()

/**
 * The branches are checked in order, so the first key found wins. Names that match nothing get 4,
 * which places them after the four named ranks and before the Moldova and radio groups at 5.
 */
private fun channelGroupPriority(name: String): Int {
    val key = normalizedGroupName(name)
    return when {
        key.contains("romania premium") -> 0
        key.contains("desene animate") -> 1
        key.contains("events premium") -> 2
        key.contains("sport premium") -> 3
        key.contains("r. moldova") || key.contains("r moldova") || key.contains("radio romania") -> 5
        else -> 4
    }
}
