/*
 * Robolectric tests run MainActivity and check the browser screen end to end: layout, loading
 * typed input with the session's identity, blank input, a search with its timed decoys, and the
 * script run at page start.
 */
package plus.nadezhda

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BrowserAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both values are window coordinates in pixels, so the page's top at or below the bar's bottom
     * means no overlap.
     */
    @Test fun startShowsAddressBarOverTheTabPage() {
        val bar = rule.onNode(hasSetTextAction()).fetchSemanticsNode().boundsInWindow
        val page = rule.activity.shownWebViews().single()
        val pageTop = IntArray(2).also { page.getLocationInWindow(it) }[1]
        assertTrue(pageTop >= bar.bottom)
    }

    @Test fun addressLoadsInActiveTabWithSessionIdentity() {
        rule.submit("example.com")
        val web = rule.activity.shownWebViews().single()
        val session = rule.vm.session
        assertEquals("https://example.com", shadowOf(web).lastLoadedUrl)
        assertEquals(session.acceptLanguage, shadowOf(web).lastAdditionalHttpHeaders["Accept-Language"])
        assertEquals(session.userAgent, web.settings.userAgentString)
        assertEquals("https://example.com", rule.vm.ui.value.activeTab.url)
    }

    /**
     * Whitespace alone leaves the WebView untouched yet records about:blank as the tab's address.
     */
    @Test fun emptyInputOpensBlankAndLoadsNothing() {
        rule.submit("   ")
        assertNull(shadowOf(rule.activity.shownWebViews().single()).lastLoadedUrl)
        assertEquals("about:blank", rule.vm.ui.value.activeTab.url)
    }

    /**
     * RecordingWebView's load list is shared across tests, hence the clear; every WebView's load
     * is timed against start.
     */
    @Test @Config(shadows = [RecordingWebView::class])
    fun searchOpensEngineAndSendsEachDecoyAfterItsDelay() {
        RecordingWebView.loads.clear()
        val start = SystemClock.uptimeMillis()
        rule.submit("cats and dogs")
        val session = rule.vm.session
        val tab = rule.activity.shownWebViews().single()
        assertEquals(session.engine.baseUrl + "cats%20and%20dogs", shadowOf(tab).lastLoadedUrl)
        val decoys = rule.vm.ui.value.lastSchedule.filterNot { it.isReal }
        // Four matches what ScheduleRulesTest expects for PRIVATE.
        assertEquals(4, decoys.size)

        // Advances the main looper's clock by a minute, running each delayed dispatch due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Any load by another WebView counts as a decoy; decoy addresses use URLEncoder, where a
        // space becomes '+', unlike the %20 of the real search.
        val background = RecordingWebView.loads.filter { it.first !== tab }
        assertEquals(decoys.map { session.engine.baseUrl + URLEncoder.encode(it.query, "UTF-8") }.toSet(),
            background.map { shadowOf(it.first).lastLoadedUrl }.toSet())
        for ((web, at) in background) {
            val decoy = decoys.single { shadowOf(web).lastLoadedUrl!!.endsWith(URLEncoder.encode(it.query, "UTF-8")) }
            // Each decoy's load must come no sooner than its delay after the moment before submit.
            assertTrue(at - start >= decoy.delayMs)
            assertEquals(session.userAgent, web.settings.userAgentString)
        }
    }

    @Test fun pageStartEvaluatesTheSessionScript() {
        rule.waitForIdle()
        val web = rule.activity.shownWebViews().single()
        shadowOf(web).webViewClient.onPageStarted(web, "https://example.org/", null)
        assertEquals(rule.vm.session.injectedJs, shadowOf(web).lastEvaluatedJavascript)
        assertEquals(rule.vm.session.userAgent, web.settings.userAgentString)
    }
}
