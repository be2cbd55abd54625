package plus.nadezhda

import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import plus.nadezhda.ui.browser.BrowserViewModel

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** The BrowserViewModel that BrowserApp took from the activity. */
val AppRule.vm: BrowserViewModel get() = ViewModelProvider(activity)[BrowserViewModel::class.java]

/** Types text into the address bar and submits it, as the keyboard's Go key does. */
fun AppRule.submit(text: String) {
    onNode(hasSetTextAction()).performTextReplacement(text)
    onNode(hasSetTextAction()).performImeAction()
    waitForIdle()
}

/** Scrolls the screen's list to the node with this text and returns that node. */
fun AppRule.scrollTo(text: String): SemanticsNodeInteraction {
    onNode(hasScrollAction()).performScrollToNode(hasText(text))
    return onNodeWithText(text)
}

/** The WebViews attached to the activity's window. */
fun ComponentActivity.shownWebViews(): List<WebView> {
    fun walk(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(window.decorView)
}

/** A main-frame GET of url, as the WebView hands it to its clients. */
fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** ShadowWebView that also notes every WebView that loads a page, and when it did. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject lateinit var real: WebView

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        super.loadUrl(url, additionalHttpHeaders)
        loads += real to SystemClock.uptimeMillis()
    }

    companion object {
        val loads = mutableListOf<Pair<WebView, Long>>()
    }
}
