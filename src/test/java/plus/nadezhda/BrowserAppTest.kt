package plus.nadezhda

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserAppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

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

    @Test fun emptyInputOpensBlankAndLoadsNothing() {
        rule.submit("   ")
        assertNull(shadowOf(rule.activity.shownWebViews().single()).lastLoadedUrl)
        assertEquals("about:blank", rule.vm.ui.value.activeTab.url)
    }
}
