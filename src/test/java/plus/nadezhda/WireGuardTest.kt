/*
 * Drives the WireGuard part of MainActivity under Robolectric with freshly generated configs. It
 * checks when the start button is enabled, answers the VPN consent request, and follows the state
 * text from connected to disconnected. It also checks that stopping right after starting leaves
 * the tunnel Off, and that an unparseable key ends in an error.
 */
package plus.nadezhda

import android.app.Activity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.util.Base64
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plus.nadezhda.net.WireGuardState

@RunWith(RobolectricTestRunner::class)
class WireGuardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * 32 random bytes in Base64 give a 44-character key; each call gives a new one.
     */
    private fun key() = Base64.getEncoder().encodeToString(Random.nextBytes(32))

    /**
     * Only the private key can be replaced, so that a test can inject an invalid one; the peer key
     * is always generated.
     */
    private fun conf(privateKey: String = key()) = """
        [Interface]
        PrivateKey = $privateKey
        Address = 10.8.0.2/32

        [Peer]
        PublicKey = ${key()}
        AllowedIPs = 0.0.0.0/0
        Endpoint = vpn.example.com:51820
    """.trimIndent()

    private fun paste(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.scrollTo("Запустить")
    }

    /**
     * Polls the semantics tree for up to 10 000 ms until a node contains the text, and fails with
     * a timeout if none ever does.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps "Запустить" and grants the VPN consent that the system asks for. */
    private fun startWithConsent() {
        rule.onNodeWithText("Запустить").performClick()
        // Starting is expected to launch the system consent activity for result; its intent is fed
        // back as RESULT_OK on the UI thread, as if the user had agreed.
        val consent = shadowOf(rule.activity).nextStartedActivityForResult.intent
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(consent, Activity.RESULT_OK, null) }
    }

    @Test fun tunnelStartsAfterConsentAndStops() {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.scrollTo("Запустить").assertIsNotEnabled()
        // A fragment with only [Interface] must keep the button disabled.
        paste("[Interface] hello")
        rule.onNodeWithText("Запустить").assertIsNotEnabled()
        paste(conf())
        rule.onNodeWithText("Запустить").assertIsEnabled()

        startWithConsent()
        waitForText("Подключён · vpn.example.com:51820")

        rule.onNodeWithText("Остановить").performClick()
        waitForText("Не подключён")
    }

    /**
     * Start and stop are called back to back on the view model; the one-second sleep lets any work
     * begun by the start finish, and the state must still be Off afterwards.
     */
    @Test fun stopRightAfterStartLeavesTheTunnelDown() {
        rule.vm.onWireGuardConfigChange(conf())
        rule.vm.startWireGuard()
        rule.vm.stopWireGuard()
        Thread.sleep(1_000)
        assertEquals(WireGuardState.Off, rule.vm.wireGuardState.value)
    }

    @Test fun configThatFailsToParseShowsError() {
        rule.onNodeWithContentDescription("Настройки").performClick()
        // "not-a-key" cannot be parsed as a key, so after consent the screen must show a text
        // containing "Ошибка".
        paste(conf(privateKey = "not-a-key"))
        startWithConsent()
        waitForText("Ошибка")
    }
}
