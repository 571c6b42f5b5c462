/*
 * Runs the phone UI under Robolectric against a BackendStandIn. Each backend test registers a
 * device, fetches its bootstrap, renders ContentStage and then drives the screen by text and
 * content description. Assertions read both the rendered nodes and the shared ContentState, and
 * the backend's request log counts calls. open() must run first, since it sets api and identity.
 * The last test renders the three list screens alone with local state and no backend.
 */
package com.dravarix.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import com.dravarix.app.ui.channels.ChannelUiModel
import com.dravarix.app.ui.channels.ChannelsScreen
import com.dravarix.app.ui.common.PosterUiModel
import com.dravarix.app.ui.movies.MoviesScreen
import com.dravarix.app.ui.series.SeriesScreen
import com.dravarix.app.ui.theme.DravaRixTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import start.Screens
import stubs.BackendStandIn

/** Channels, movies, series, favourites and reload on a phone, begun behind the licence check with an identity registered on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneContentTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Started as each test instance is built, so every test has its own backend and log; stop()
     * shuts it after the test.
     */
    private val backend = BackendStandIn().start()
    /**
     * The same ContentState is passed to ContentStage, so tests can read and set selections
     * directly.
     */
    private val state = ContentState()
    private lateinit var api: PrimeViewApi
    private lateinit var identity: DeviceIdentity

    @After
    fun stop() = backend.stop()

    private fun open() {
        api = PrimeViewApi(backend.baseUrl)
        // register returns a pair; only its first part, the identity, is kept.
        identity = api.register(rule.activity, "phone-test").first
        val bootstrap = api.bootstrap(identity)
        rule.setContent { DravaRixTheme { ContentStage(api, identity, bootstrap, state) } }
        // Rendering returns before data arrives, so every test waits for the channel-count text
        // before interacting.
        Screens.waitForText(rule, "8 canale")
    }

    private fun textsInOrder(vararg texts: String) {
        val shown = Screens.texts(rule)
        // Each text is matched as a prefix against the first node that starts with it. For the
        // check to pass, all must be found and their positions must not decrease: [0, 3, 5]
        // passes, while [0, -1, 5] or [3, 1] fail.
        val at = texts.map { text -> shown.indexOfFirst { it.startsWith(text) } }
        assertTrue("$at in $shown", at.all { it >= 0 } && at == at.sorted())
    }

    /**
     * Content description of the drawer scrim, present only while the navigation drawer is open.
     */
    private val drawerScrim = "Close navigation menu"

    /**
     * Counts only content query posts, ignoring all other logged requests.
     */
    private fun queries() = backend.log.count { it == "POST /api/app/content/query" }

    @Test
    fun channelGroupsInPriorityOrderFilterTheListAndAChannelIsSelected() {
        open()
        rule.onNodeWithContentDescription("Grupos").performClick()
        Screens.waitForText(rule, "Grupe canale")
        rule.onNodeWithContentDescription(drawerScrim).assertExists()
        // The "All" entry comes first, then groups in the order the app assigns, with counts after
        // the dot separator.
        textsInOrder("Toate  ·  8", "România Premium  ·  2", "Desene Animate", "Sport Premium")
        rule.onNodeWithText("Sport Premium  ·  2").performClick()
        Screens.waitForText(rule, "2 canale")
        rule.onNodeWithText("Codru TV").assertDoesNotExist()
        rule.onNodeWithText("Arena Sport 1").performClick()
        Screens.show(rule, rule.activity, "channels", "⛶ Fullscreen")
        assertEquals("105", state.selectedLivePlayerItem.value?.contentId)
        rule.onNodeWithContentDescription("Buscar").performClick()
        // The search field is located as the only node that accepts text input.
        rule.onNode(hasSetTextAction()).performTextInput("arena sport 2")
        Screens.waitForText(rule, "1 canale")
        rule.onNodeWithText("Filme").performClick()
        Screens.waitForText(rule, "Drumul spre Sulina")
        // Switching to the movies section also closes the drawer.
        rule.onNodeWithContentDescription(drawerScrim).assertDoesNotExist()
    }

    @Test
    fun moviesGroup4kAndCamFirstAndOpenDetailsFromTheBackend() {
        open()
        rule.onNodeWithText("Filme").performClick()
        Screens.waitForText(rule, "Drumul spre Sulina")
        rule.onNodeWithContentDescription("Grupos").performClick()
        Screens.waitForText(rule, "Grupe filme")
        // The 4K and CAM groups must lead the movie groups, ahead of genre groups.
        textsInOrder("Filme 4K", "Filme CAM", "Acțiune")
        rule.onNodeWithText("Filme 4K  ·  2").performClick()
        rule.onNodeWithText("Drumul spre Sulina").performClick()
        Screens.show(rule, rule.activity, "movie-details", "Doi frați coboară Dunărea cu o barcă veche.")
        rule.onNodeWithText("Trailer").assertExists()
        rule.onNodeWithText("▶ Redă").performScrollTo().performClick()
        // Playing a movie fills selectedPlayerItem with its section, id, extension, flag and title
        // as the backend supplied them.
        assertEquals(PlayableItem(ContentSection.MOVIES, "201", "mp4", false, "Drumul spre Sulina"), state.selectedPlayerItem.value)
    }

    @Test
    fun aSeriesShowsSeasonsAndEpisodesAndAnEpisodeIsSelected() {
        open()
        rule.onNodeWithText("Seriale").performClick()
        Screens.waitForText(rule, "Strada Florilor")
        rule.onNodeWithText("Strada Florilor").performClick()
        Screens.waitForText(rule, "Sezonul 2")
        rule.onNodeWithText("Mutarea").assertExists()
        rule.onNodeWithText("Sezonul 2").performClick()
        Screens.show(rule, rule.activity, "series-episodes", "Vecinul nou")
        rule.onNodeWithText("Mutarea").assertDoesNotExist()
        rule.onNodeWithText("S2 E2").performClick()
        assertEquals("3015", state.selectedPlayerItem.value?.contentId)
        state.selectedPlayerItem.value = null
        rule.onNodeWithText("‹ Înapoi la seriale").performClick()
        Screens.waitForText(rule, "Hanul de la răscruce")
    }

    @Test
    fun aFavouriteIsSavedAndRolledBackWhenTheBackendRefuses() {
        open()
        rule.onNodeWithText("Filme").performClick()
        Screens.waitForText(rule, "Lumini peste Bărăgan")
        rule.onNodeWithText("Lumini peste Bărăgan").performClick()
        rule.onNodeWithText("♡ Adaugă la preferate").performClick()
        // Polls the backend itself until the favourite is stored, including its group name as the
        // category.
        rule.waitUntil(10_000) { api.getFavorites(identity).any { it.contentId == "202" && it.category == "Filme 4K" } }
        rule.onNodeWithText("‹ Înapoi").performClick()
        // After this control only the favourite is listed, now shown with its heart prefix.
        rule.onNodeWithText("♡").performClick()
        Screens.waitForText(rule, "♥ Lumini peste Bărăgan")
        rule.onNodeWithText("Drumul spre Sulina").assertDoesNotExist()

        // From here the backend rejects favourite changes, so the removal must be undone on screen
        // and in state.
        backend.refuseFavorites = true
        rule.onNodeWithText("♥ Lumini peste Bărăgan").performClick()
        rule.onNodeWithText("♥ Preferat").performClick()
        rule.waitUntil(10_000) { "DELETE /api/app/favorites/MOVIES/202" in backend.log }
        // The details button returns to its favourite label once the refused DELETE is rolled
        // back.
        Screens.waitForText(rule, "♥ Preferat")
        // The rollback leaves exactly the key from before the refused removal.
        assertEquals(setOf("MOVIES:202"), state.favoriteKeys.value)
    }

    @Test
    fun moviesLoadOnFirstVisitOnlyAndReloadLoadsAgain() {
        open()
        val atStart = queries()
        rule.onNodeWithText("Filme").performClick()
        Screens.waitForText(rule, "Drumul spre Sulina")
        // The first visit to movies costs two content queries.
        assertEquals(atStart + 2, queries())
        rule.onNodeWithText("Canale").performClick()
        rule.onNodeWithText("Filme").performClick()
        Screens.waitForText(rule, "Drumul spre Sulina")
        // Returning to movies costs no further query, because the section is already loaded.
        assertEquals(atStart + 2, queries())
        rule.onNodeWithContentDescription("Mas opciones").performClick()
        rule.onNodeWithText("Recargar catálogo").performClick()
        // Reload reloads only the sections loaded before; series stay unloaded.
        rule.waitUntil(10_000) { state.loadedSections.value == setOf(ContentSection.LIVE, ContentSection.MOVIES) && !state.loading.value }
        // Reload repeats the start-up queries plus the two for movies: with atStart = 3, the
        // expected total is 3 + 2 + 3 + 2 = 10.
        assertEquals(atStart * 2 + 2 + 2, queries())
    }

    @Test
    fun itemsWithABlankGroupAreListedUnderAltele() {
        val posters = listOf(PosterUiModel("1", "Fără categorie", "", "", "2020", false), PosterUiModel("2", "Cu categorie", "Comedie", "", "2021", false))
        // Compose state drives which screen shows, so the loop below can switch screens inside one
        // setContent.
        var screen by mutableStateOf(0)
        var selected by mutableStateOf<String?>(null)
        rule.setContent {
            DravaRixTheme {
                when (screen) {
                    0 -> ChannelsScreen(
                        listOf(ChannelUiModel("1", "Fără categorie", "", "", false), ChannelUiModel("2", "Cu categorie", "Sport", "", false)),
                        null, selected, false, "", 1, 0, false, null, {}, {}, {}, { selected = it }, {},
                    ) {}
                    1 -> MoviesScreen(posters, selected, "", false, 1, 0, false, null, {}, {}, {}, { selected = it }, {})
                    else -> SeriesScreen(posters, selected, "", 1, 0, false, null, {}, {}, { selected = it }, {})
                }
            }
        }
        // Each of the channels, movies and series screens must list the item with the blank group
        // under the fallback group.
        for (next in 0..2) {
            screen = next
            // Cleared on every pass so a selection from the previous screen cannot carry over.
            selected = null
            Screens.waitForText(rule, "Altele  ·  1")
            rule.onNodeWithText("Altele  ·  1").performClick()
            // Waits until no node shows the categorised item, then checks that the uncategorised
            // one remains.
            Screens.waitFor(rule) { rule.onAllNodesWithText("Cu categorie").fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText("Fără categorie").assertExists()
        }
    }
}
