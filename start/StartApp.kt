/*
 * Runs the app once against a freshly started BackendStandIn, entering its address through the
 * settings dialog. At each stage it saves a screenshot and text dump: the connection error, the
 * filled dialog, then the activation or payment screen. The standin.payment system property
 * chooses which final screen the server leads to. The server is stopped in finally, so a failed
 * wait still releases it.
 */
package start

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dravarix.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStandIn

/**
 * The start command (see README): the backend stand-in on loopback, then MainActivity under
 * Robolectric, used as a person would. -Dstandin.payment=true makes the stand-in ask for payment.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val payment = System.getProperty("standin.payment") == "true"
        val backend = BackendStandIn(paymentRequired = payment).start()
        try {
            println("backend stand-in: ${backend.baseUrl}")
            // The first screen is expected to be the connection error, which carries the settings
            // button.
            Screens.show(rule, rule.activity, "start-1-connection-error", "Configurează serverul")
            rule.onNodeWithText("Configurează serverul").performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement(backend.baseUrl)
            Screens.show(rule, rule.activity, "start-2-server-settings", "Salvează și verifică")
            rule.onNodeWithText("Salvează și verifică").performClick()
            if (payment) {
                Screens.waitForText(rule, "Total:")
                // Scrolls the QR code into view so it appears in the screenshot.
                rule.onNodeWithContentDescription("Cod QR pentru plată").performScrollTo()
                Screens.show(rule, rule.activity, "start-3-payment", "Total:")
            } else {
                Screens.show(rule, rule.activity, "start-3-activation", "Cod de activare")
            }
        } finally {
            backend.stop()
        }
    }
}
