/*
 * Renders ContentStage directly inside a bare ComponentActivity under television qualifiers,
 * skipping the app's start-up screens. The test registers itself with the BackendStandIn, fetches
 * bootstrap and passes both to the composable. It then scrolls to each catalog row, opens a
 * section's full list and a movie's details, and checks that back returns to the dashboard each
 * time.
 */
package com.dravarix.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dravarix.app.ui.theme.DravaRixTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import start.Screens
import stubs.BackendStandIn

/** On a TV the content stage is the cinematic dashboard. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvDashboardTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val backend = BackendStandIn().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun rowsShowTheCatalogSeeAllOpensASectionAndAMovieOpensItsDetails() {
        val api = PrimeViewApi(backend.baseUrl)
        // Registering from a television-configured activity is expected to report ANDROID_TV as
        // the platform.
        val identity = api.register(rule.activity, "tv-test").first
        assertEquals("ANDROID_TV", backend.platformOf("tv-test"))
        val bootstrap = api.bootstrap(identity)
        rule.setContent { DravaRixTheme { ContentStage(api, identity, bootstrap) } }
        Screens.show(rule, rule.activity, "tv-dashboard", "Codru TV")
        rule.onNodeWithText("Acum la TV").assertExists()
        // Each row header is first scrolled into view on the outermost scrollable node before its
        // items are looked up.
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Filme recomandate"))
        Screens.waitForText(rule, "Nunta lui Costel")
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Seriale recomandate"))
        rule.onNodeWithText("Brigada Delta").assertExists()

        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Filme recomandate"))
        // The first "Vezi toate" belongs to the movies row just brought into view. The section
        // screen replaces the dashboard, so the live-row header must be gone.
        rule.onAllNodesWithText("Vezi toate").onFirst().performClick()
        Screens.show(rule, rule.activity, "tv-see-all-movies", "Drumul spre Sulina")
        rule.onNodeWithText("Acum la TV").assertDoesNotExist()
        rule.onNodeWithText("‹ Înapoi").performClick()
        Screens.waitForText(rule, "Acum la TV")

        // After leaving the details screen, the dashboard is expected to show a recently opened
        // row.
        rule.onNodeWithText("Vezi detalii").performClick()
        Screens.show(rule, rule.activity, "tv-movie-details", "Totul merge prost la cea mai mare nuntă din sat.")
        rule.onNodeWithText("Trailer").assertExists()
        rule.onNodeWithText("‹ Înapoi").performClick()
        Screens.waitForText(rule, "Deschise recent")
    }
}
