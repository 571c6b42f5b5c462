/*
 * Wraps screen content in a modal side drawer that lists channel filters: an optional favorites
 * entry, an "all" entry, then one entry per group, each with a count. Callers open or close the
 * drawer by changing the openRequest or closeRequest counters. They learn the drawer's state
 * through onOpenChanged. Picking an entry runs the caller's selection callback first, then closes
 * the drawer through select. Highlighting comes from selectedGroup and favoriteOnly, and
 * favoriteOnly overrides any group match.
 */
package com.dravarix.app.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ChannelDrawer(
    title: String,
    allLabel: String,
    openRequest: Int,
    closeRequest: Int,
    groups: List<ChannelGroupUiModel>,
    selectedGroup: String?,
    favoriteOnly: Boolean,
    totalCount: Int,
    favoriteCount: Int,
    showFavorites: Boolean,
    onOpenChanged: (Boolean) -> Unit,
    onSelectAll: () -> Unit,
    onSelectFavorites: () -> Unit,
    onSelectGroup: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    val state = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // The effect re-runs only when the counter changes, and it ignores values of zero or below, so
    // the drawer stays closed on first composition. Example: going from 0 to 1 opens it, but
    // setting 1 again does nothing because the key is unchanged.
    LaunchedEffect(openRequest) {
        if (openRequest > 0) state.open()
    }

    LaunchedEffect(closeRequest) {
        if (closeRequest > 0) state.close()
    }

    // This fires once on first composition with false, then again each time currentValue changes.
    LaunchedEffect(state.currentValue) {
        onOpenChanged(state.currentValue == DrawerValue.Open)
    }

    // Back is taken over only while the drawer is open, and close suspends, so it must be launched
    // in a coroutine.
    BackHandler(enabled = state.isOpen) {
        scope.launch { state.close() }
    }

    ModalNavigationDrawer(
        drawerState = state,
        gesturesEnabled = true,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier
                    .fillMaxWidth(0.84f)
                    .fillMaxHeight(),
                drawerContainerColor = Color(0xFF07101F),
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(20.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 23.sp,
                )
                LazyColumn {
                    if (showFavorites) {
                        item {
                            DrawerEntry(
                                label = "Favorite",
                                count = favoriteCount,
                                selected = favoriteOnly,
                            ) {
                                select(scope, state) { onSelectFavorites() }
                            }
                        }
                    }
                    item {
                        // "All" is marked selected only when no group is chosen and the favorites
                        // filter is off.
                        DrawerEntry(allLabel, totalCount, selectedGroup == null && !favoriteOnly) {
                            select(scope, state) { onSelectAll() }
                        }
                    }
                    // Group names act as item keys, so they must be unique within groups, because
                    // LazyColumn rejects duplicate keys.
                    items(groups, key = { it.name }) { group ->
                        DrawerEntry(
                            label = group.name,
                            count = group.count,
                            selected = selectedGroup == group.name && !favoriteOnly,
                        ) {
                            select(scope, state) { onSelectGroup(group.name) }
                        }
                    }
                }
            }
        },
        content = content,
    )
}

/**
 * onSelect runs synchronously before the close animation starts, so the caller's state change is
 * not held back by the animation. The close runs in the composition's scope and is cancelled if
 * that scope leaves composition.
 */
private fun select(
    scope: CoroutineScope,
    state: DrawerState,
    onSelect: () -> Unit,
) {
    onSelect()
    scope.launch {
        state.close()
    }
}

@Composable
private fun DrawerEntry(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The label and count share one string joined by a middle dot. The full row width is
    // clickable, and selection changes both colour and weight.
    Text(
        text = "$label  ·  $count",
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 15.dp),
        color = if (selected) Color(0xFF67C9FF) else Color.White,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
