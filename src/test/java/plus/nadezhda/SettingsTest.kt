/*
 * Robolectric tests of the settings screen: chosen levels and engines reach the next search,
 * blocked tracker requests are counted in the device info, and a directly built settings lambda
 * renders its arguments and calls back on Done.
 */
package plus.nadezhda

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.tracker.TrackerBlocker
import plus.nadezhda.ui.browser.BrowserUiState
import plus.nadezhda.ui.settings.SettingsScreenExternalLambda2

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens settings, scrolls the list to the option, taps it and leaves through Done, back to the
     * browser screen.
     */
    private fun pick(option: String) {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.scrollTo(option).performClick()
        rule.onNodeWithText("Готово").performClick()
    }

    /**
     * PARANOID means eight decoys, as ScheduleRulesTest also expects.
     */
    @Test fun paranoidLevelGivesEightDecoysOnTheNextSearch() {
        pick("Паранойя")
        rule.onNode(hasSetTextAction()).assertExists()
        rule.submit("cats and dogs")
        assertEquals(PrivacyLevel.PARANOID, rule.vm.session.level)
        assertEquals(8, rule.vm.ui.value.lastSchedule.count { !it.isReal })
    }

    @Test fun anotherEngineGivesItsAddressForTheNextSearch() {
        pick("Startpage")
        rule.submit("cats")
        val page = rule.activity.shownWebViews().single()
        assertEquals("https://www.startpage.com/do/search?query=cats", shadowOf(page).lastLoadedUrl)
    }

    /**
     * doubleclick.net and its subdomains get a response whose body is empty at once (read() gives
     * -1); other hosts get null, which lets the WebView load them, including notdoubleclick.net,
     * so a bare suffix match would fail here.
     */
    @Test fun trackerRequestsGetAnEmptyBodyAndTheCountShowsInDeviceInfo() {
        rule.waitForIdle()
        val page = rule.activity.shownWebViews().single()
        val client = shadowOf(page).webViewClient
        // blockedCount lives on past each test, so the check is relative: two blocks make before +
        // 2.
        val before = TrackerBlocker.blockedCount
        val blocked = client.shouldInterceptRequest(page, request("https://stats.g.doubleclick.net/collect"))!!
        assertEquals(-1, blocked.data.read())
        assertTrue(client.shouldInterceptRequest(page, request("https://doubleclick.net/")) != null)
        assertNull(client.shouldInterceptRequest(page, request("https://example.com/")))
        assertNull(client.shouldInterceptRequest(page, request("https://notdoubleclick.net/")))

        rule.onNodeWithContentDescription("Настройки").performClick()
        val session = rule.vm.session
        rule.scrollTo("Kotlin fallback").assertExists()
        // The session id is shown cut to its first eight characters plus an ellipsis.
        rule.scrollTo(session.sessionId.take(8) + "…").assertExists()
        rule.scrollTo("Профиль")
        // The fingerprint summary appears in two places on the screen.
        rule.onAllNodesWithText(session.fingerprintSummary).assertCountEquals(2)
        rule.scrollTo("Заблокировано трекеров")
        rule.onNodeWithText((before + 2).toString()).assertExists()
    }

    /**
     * Builds SettingsScreenExternalLambda2 directly with the screen's arguments in order, plus two
     * trailing zeros, then shows it as content through an unchecked cast to a composable function.
     */
    @Test fun externalLambdaShowsSettingsWithWhatItHolds() {
        var dismissed = false
        val lambda = SettingsScreenExternalLambda2(
            BrowserUiState(privacyLevel = PrivacyLevel.PARANOID), false, "Профиль-тест", "0123456789abcdef",
            TorState.Off, WireGuardState.Off, true, {}, {}, { dismissed = true }, {}, {}, {}, {}, {}, {}, 0, 0,
        )
        @Suppress("UNCHECKED_CAST") val content = lambda as @Composable () -> Unit
        // setContent swaps the browser for this lambda, on the UI thread as the activity requires.
        rule.runOnUiThread { rule.activity.setContent { content() } }
        rule.scrollTo("Включить Tor").assertExists()
        rule.scrollTo("01234567…").assertExists()
        rule.scrollTo("Профиль-тест")
        rule.onAllNodesWithText("Профиль-тест").assertCountEquals(2)
        rule.onNodeWithText("Готово").performClick()
        assertTrue(dismissed)
    }
}
