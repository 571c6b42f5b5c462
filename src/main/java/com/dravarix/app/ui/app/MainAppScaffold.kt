/*
 * Builds the main screen shell: a top bar with logo, license label, search toggle, favorites
 * toggle and an overflow menu, an optional search field under it, a bottom navigation bar with one
 * item per PhoneSection, and the caller's content in between. All lasting state stays with the
 * caller, which passes the current section, query and favorites flag in and receives user actions
 * through the callbacks. The scaffold keeps only two pieces of local UI state: whether the search
 * field is shown and whether the overflow menu is open.
 */
package com.dravarix.app.ui.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dravarix.app.R

/**
 * The opt-in is required because Material3 marks TopAppBar as experimental. The caller must update
 * selectedSection, searchQuery and favoriteOnly from the callbacks, since nothing here changes
 * them directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainAppScaffold(
    selectedSection: PhoneSection,
    licenseLabel: String,
    searchQuery: String,
    searchEnabled: Boolean,
    searchPlaceholder: String,
    favoritesEnabled: Boolean,
    favoriteOnly: Boolean,
    onSectionSelected: (PhoneSection) -> Unit,
    onOpenGroups: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onToggleFavorites: () -> Unit,
    onReload: () -> Unit,
    onConfigureServer: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Keying remember on selectedSection creates a fresh false value whenever the section changes,
    // so switching tabs hides the search field. The query text itself is not cleared here, because
    // the caller owns it.
    var searchActive by remember(selectedSection) { mutableStateOf(false) }
    // Not keyed, so an open menu stays open across a section change until it is dismissed or an
    // item is chosen.
    var menuExpanded by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Column(modifier = Modifier.fillMaxWidth().statusBarsPadding()) {
                TopAppBar(
                    title = {
                        Row {
                            // Fit scales the logo to fit inside the 38dp box without cropping and
                            // keeps its aspect ratio.
                            Image(
                                painter = painterResource(id = R.drawable.primeview_logo),
                                contentDescription = "ROTV Live",
                                modifier = Modifier.size(38.dp),
                                contentScale = ContentScale.Fit,
                            )
                            Column(modifier = Modifier.padding(start = 9.dp)) {
                                Text(
                                    text = "ROTV Live",
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // The license label is limited to one line and ellipsized, so a
                                // long value cannot grow the top bar's height.
                                Text(
                                    text = licenseLabel,
                                    fontSize = 10.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onOpenGroups) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_live_logo),
                                contentDescription = "Grupos",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = { if (searchEnabled) searchActive = !searchActive },
                            enabled = searchEnabled,
                        ) {
                            // The click handler checks searchEnabled again even though the button
                            // is already disabled, so a click can never flip searchActive while
                            // search is unavailable.
                            Image(
                                painter = painterResource(id = R.drawable.ic_app_search),
                                contentDescription = "Buscar",
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        IconButton(
                            onClick = onToggleFavorites,
                            enabled = favoritesEnabled,
                        ) {
                            // A text glyph serves as the icon: filled and tinted when favoriteOnly
                            // is true, outlined in the inherited content color otherwise.
                            Text(
                                text = if (favoriteOnly) "♥" else "♡",
                                color = if (favoriteOnly) Color(0xFFFF5575) else Color.Unspecified,
                                fontSize = 22.sp,
                            )
                        }
                        IconButton(onClick = { menuExpanded = true }) {
                            // The button only opens the menu; the DropdownMenu below anchors to
                            // this actions row and closes through onDismissRequest.
                            Image(
                                painter = painterResource(id = R.drawable.ic_app_more),
                                contentDescription = "Mas opciones",
                                modifier = Modifier.size(22.dp),
                            )
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // Each item closes the menu before running its callback, so the menu
                            // is already marked closed if the callback opens a dialog or reloads
                            // data.
                            DropdownMenuItem(
                                text = { Text("Recargar catálogo") },
                                onClick = {
                                    menuExpanded = false
                                    onReload()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("Configurar servidor") },
                                onClick = {
                                    menuExpanded = false
                                    onConfigureServer()
                                },
                            )
                        }
                    },
                )
                // Both flags are required. If search becomes disabled while active, the field
                // hides but searchActive stays true, so it reappears when search is enabled again
                // in the same section.
                if (searchActive && searchEnabled) {
                    TextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                        placeholder = { Text(searchPlaceholder) },
                        singleLine = true,
                    )
                }
            }
        },
        bottomBar = {
            NavigationBar {
                // One item is built per enum entry, in declaration order. The exhaustive when
                // below means that adding a PhoneSection entry will not compile until it is given
                // an icon glyph.
                PhoneSection.entries.forEach { section ->
                    val selected = selectedSection == section
                    NavigationBarItem(
                        selected = selected,
                        onClick = { onSectionSelected(section) },
                        icon = {
                            Text(
                                when (section) {
                                    PhoneSection.CHANNELS -> "\u25a3"
                                    PhoneSection.MOVIES -> "\u25b6"
                                    PhoneSection.SERIES -> "\u25a4"
                                }
                            )
                        },
                        label = { Text(section.label) },
                    )
                }
            }
        },
        containerColor = Color(0xFF020714),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The Column applies the scaffold's padding, so the content is laid out between the
            // top bar and the navigation bar instead of under them.
            content()
        }
    }
}
