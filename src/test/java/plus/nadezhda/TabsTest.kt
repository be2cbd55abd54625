/*
 * Robolectric tests of tabs through the UI: the overview lists them, each keeps its own WebView,
 * closing leaves one blank tab at last, and a page's new window opens as a new active tab.
 */
package plus.nadezhda

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertTextEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Two tabs on example.com and example.org, the second active; their WebViews. */
    private fun twoTabs(): List<WebView> {
        // Opens the second tab through the overview's new-tab button, then returns the WebView
        // shown after each submit.
        rule.submit("example.com")
        val first = rule.activity.shownWebViews().single()
        rule.onNodeWithContentDescription("Вкладки").performClick()
        rule.onNodeWithContentDescription("Новая вкладка").performClick()
        rule.submit("example.org")
        return listOf(first, rule.activity.shownWebViews().single())
    }

    /**
     * Switching back to the first tab shows the same WebView object, and its one recorded load
     * shows it was not loaded again.
     */
    @Test @Config(shadows = [RecordingWebView::class])
    fun overviewListsTabsAndSelectingShowsTheTabsOwnPage() {
        RecordingWebView.loads.clear()
        val (first, second) = twoTabs()
        assertTrue(first !== second)
        // The tabs button's text is the count.
        rule.onNodeWithContentDescription("Вкладки").assertTextEquals("2")
        rule.onNodeWithContentDescription("Вкладки").performClick()
        rule.onNodeWithText("https://example.org").assertExists()
        rule.onNodeWithText("https://example.com").performClick()
        rule.waitForIdle()
        assertSame(first, rule.activity.shownWebViews().single())
        assertEquals("https://example.com", shadowOf(first).lastLoadedUrl)
        assertEquals(1, RecordingWebView.loads.count { it.first === first })
        rule.onNode(hasSetTextAction()).assertTextEquals("https://example.com")
    }

    @Test fun closingTabsLeavesTheOtherThenOneBlankTab() {
        twoTabs()
        rule.onNodeWithContentDescription("Вкладки").performClick()
        // Index 1 is the second row's close button, the example.org tab.
        rule.onAllNodesWithContentDescription("Закрыть вкладку")[1].performClick()
        rule.onAllNodesWithText("https://example.org").assertCountEquals(0)
        rule.onNodeWithText("https://example.com").assertExists()
        // With one button left, closing the last tab leaves a single about:blank tab, still with
        // its own close button.
        rule.onNodeWithContentDescription("Закрыть вкладку").performClick()
        rule.onNodeWithText("about:blank").assertExists()
        rule.onAllNodesWithContentDescription("Закрыть вкладку").assertCountEquals(1)
    }

    /**
     * Drives the chrome client's onCreateWindow with a WebViewTransport message; the popup it
     * returns must claim the link, which then loads in a second tab made active at index 1.
     */
    @Test fun newWindowLinkOpensInNewActiveTab() {
        rule.submit("example.com")
        val page = rule.activity.shownWebViews().single()
        val transport = page.WebViewTransport()
        val created = shadowOf(page).webChromeClient
            .onCreateWindow(page, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        assertTrue(created)
        val popup = transport.webView
        // shouldOverrideUrlLoading returning true means the popup itself does not load the URL.
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://example.net/a")))
        rule.waitForIdle()
        val ui = rule.vm.ui.value
        assertEquals(2, ui.tabs.size)
        assertEquals(1, ui.activeTabIndex)
        assertEquals("https://example.net/a", shadowOf(rule.activity.shownWebViews().single()).lastLoadedUrl)
    }
}
