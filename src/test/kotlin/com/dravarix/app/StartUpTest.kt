/*
 * Drives MainActivity through its compose rule as a user would, tapping and typing on semantics
 * nodes, waiting on visible text with Screens and asserting against the BackendStandIn request
 * log. No server exists when the activity starts, so every test first sees the connection-error
 * screen. connect then starts a server and types its base URL, with a trailing slash, into the
 * settings dialog. The server is kept in a nullable field so @After can stop it even when a test
 * never connects.
 */
package com.dravarix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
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

/** Start, server settings, activation, payment and messages: from MainActivity against the backend stand-in, as a person uses them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartUpTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private var backend: BackendStandIn? = null

    @After
    fun stop() {
        backend?.stop()
    }

    /**
     * paymentRequired makes bootstrap report PAYMENT_REQUIRED, so the app leads to the payment
     * screen instead of activation. The settings button is tapped only after it appears on the
     * error screen.
     */
    private fun connect(paymentRequired: Boolean = false): BackendStandIn {
        val standIn = BackendStandIn(paymentRequired = paymentRequired).start().also { backend = it }
        Screens.waitForText(rule, "Configurează serverul")
        rule.onNodeWithText("Configurează serverul").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(standIn.baseUrl + "/")
        rule.onNodeWithText("Salvează și verifică").performClick()
        return standIn
    }

    private fun count(request: String) = backend!!.log.count { it == request }

    @Test
    fun unreachableServerShowsConnectionErrorAndReloadTriesAgain() {
        // The first connection attempt is expected to fail with an error that names the address
        // tried. Reload must retry and land on the same error screen.
        Screens.waitForText(rule, "Nu mă pot conecta la serviciul ROTV Live (https://api.streaming.example).")
        rule.onNodeWithText("Reîncarcă").performClick()
        Screens.waitForText(rule, "Configurează serverul")
        rule.onNodeWithText("Nu mă pot conecta", substring = true).assertExists()
    }

    @Test
    fun serverSettingsShowTheStoreMessageThenSaveAndConnect() {
        Screens.waitForText(rule, "Configurează serverul")
        rule.onNodeWithText("Configurează serverul").performClick()
        // A scheme other than http or https is refused with the store's message inside the dialog.
        // Cancel closes the dialog without saving.
        rule.onNode(hasSetTextAction()).performTextReplacement("ftp://media.example")
        rule.onNodeWithText("Salvează și verifică").performClick()
        Screens.waitForText(rule, "Serverul trebuie să folosească http:// sau https://.")
        rule.onNodeWithText("Anulează").performClick()
        rule.onNodeWithText("Server ROTV Live").assertDoesNotExist()

        val standIn = connect()
        Screens.show(rule, rule.activity, "activation", "Cod de activare")
        // The trailing slash typed in connect is normalised away, so the saved address equals the
        // bare base URL.
        assertEquals(standIn.baseUrl, ServerConfigStore.normalizeRequired(standIn.baseUrl + "/"))
        assertEquals(2, count("GET /health"))
    }

    @Test
    fun activationShowsTheBackendCodeAndReloadChecksAgain() {
        connect()
        Screens.waitForText(rule, "Cod de activare")
        // The code is read from the app's identity store, because the server generates a random
        // six-character code on each new registration.
        val code = DeviceIdentityStore(rule.activity).currentIdentity()!!.activationCode
        rule.onNodeWithText(code).assertExists()
        rule.onNodeWithText("Stare: PENDING_ACTIVATION · Licență: NONE").assertExists()
        // The phone-sized default configuration is expected to register as ANDROID_MOBILE;
        // TvDashboardTest checks the television counterpart.
        assertEquals("ANDROID_MOBILE", backend!!.platformOf(DeviceIdentityStore(rule.activity).installationId()))
        rule.onNodeWithText("Reîncarcă").performScrollTo().performClick()
        // Reload must cause a second bootstrap request; the first one followed saving the server.
        Screens.waitFor(rule) { count("GET /api/app/bootstrap") == 2 }
        Screens.waitForText(rule, code)
    }

    @Test
    fun paymentShowsTheQrTotalAndChecksAgain() {
        connect(paymentRequired = true)
        Screens.show(rule, rule.activity, "payment", "Total: 49,99 lei")
        rule.onNodeWithContentDescription("Cod QR pentru plată").assertExists()
        rule.onNodeWithText("Verifică plata").performScrollTo().performClick()
        Screens.waitFor(rule) { count("GET /api/app/bootstrap") == 2 }
        Screens.waitForText(rule, "Total: 49,99 lei")
        rule.onNodeWithText("‹ Înapoi").performScrollTo().performClick()
        Screens.waitForText(rule, "Cod de activare")
        // By the time the user has gone back to activation, exactly two payment requests are
        // expected.
        assertEquals(2, count("POST /api/app/payment-request"))
    }

    @Test
    fun dismissibleMessageClosesAndIsMarkedRead() {
        connect()
        // Both messages show together. Closing the dismissible one must hide it and send one read
        // request for m1 in the background, hence waitUntil. The other message must remain with no
        // close button left anywhere.
        Screens.waitForText(rule, "Ofertă de toamnă")
        rule.onNodeWithText("Mentenanță programată").assertExists()
        rule.onNodeWithText("Închide").performClick()
        rule.onNodeWithText("Ofertă de toamnă").assertDoesNotExist()
        rule.waitUntil(10_000) { count("POST /api/app/messages/m1/read") == 1 }
        rule.onNodeWithText("Mentenanță programată").assertExists()
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Închide")).fetchSemanticsNodes().isEmpty())
    }
}
