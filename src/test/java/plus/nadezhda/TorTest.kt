/*
 * Walks the Orbot and Tor flow on MainActivity's settings screen, from installing Orbot through
 * starting Tor to turning it off, and checks the WebView proxy override at each step. ProxyWebView
 * and ProxyWebViewController are Robolectric shadows for WebViewFeature and ProxyController. They
 * share the companion fields of ProxyWebView: `supported` decides whether the proxy override
 * feature is reported, and `proxy` records the rules last set, or null once cleared. The test
 * depends on order: it first lets Orbot report ON while the feature is unsupported, then sets
 * `supported` and starts Tor again.
 */
package plus.nadezhda

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The tests play Orbot's part: its package is installed, and its status broadcast sent back. They
 * play the WebView's too, which Robolectric leaves without a proxy override (see [ProxyWebView]).
 */
@RunWith(RobolectricTestRunner::class)
class TorTest {
    /**
     * Launches MainActivity before each test and gives access to both its Compose nodes and the
     * activity itself.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Opens settings through the icon's content description and scrolls the given row into view,
     * so that the next click or assertion can reach it.
     */
    private fun openSettingsAt(text: String) {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.scrollTo(text)
    }

    /**
     * Sends the status broadcast Orbot would send, then runs the main looper's queued work so the
     * receiver has handled it before the next assertion.
     */
    private fun orbotSays(status: String) {
        rule.activity.application.sendBroadcast(
            Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", status),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(shadows = [ProxyWebView::class, ProxyWebViewController::class], instrumentedPackages = ["androidx.webkit"])
    fun torThroughOrbotFromSettings() {
        val app = rule.activity.application
        openSettingsAt("Установить Orbot")
        rule.onNodeWithText("Orbot не установлен").assertExists()
        rule.onNodeWithText("Установить Orbot").performClick()
        // The install button must start an ACTION_VIEW intent for Orbot's store page;
        // nextStartedActivity takes the most recent intent from the shadow application.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=org.torproject.android", store.dataString)

        // Registering the package with the shadow package manager makes Orbot count as installed;
        // after "Готово" the settings show the Tor row as "Выключен".
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.torproject.android" })
        rule.onNodeWithText("Готово").performClick()
        openSettingsAt("Включить Tor")
        rule.onNodeWithText("Выключен").assertExists()
        rule.onNodeWithText("Включить Tor").performClick()
        // single fails unless exactly one START broadcast was sent; it must be aimed at Orbot's
        // package and carry this app's package name as an extra.
        val start = shadowOf(app).broadcastIntents.single { it.action == "org.torproject.android.intent.action.START" }
        assertEquals("org.torproject.android", start.`package`)
        assertEquals(app.packageName, start.getStringExtra("org.torproject.android.intent.extra.PACKAGE_NAME"))
        rule.onNodeWithText("Запускается…").assertExists()

        // Here the proxy override is still unsupported, so an ON status must end in an error text
        // and leave no proxy set.
        orbotSays("ON")
        rule.onNodeWithText("Ошибка", substring = true).assertExists()
        assertNull(ProxyWebView.proxy)

        // Once the feature is supported, starting again and receiving ON must show "Работает" and
        // set the proxy: the URL of each proxy rule comes first, then the bypass rules, as
        // setProxyOverride builds the list.
        ProxyWebView.supported = true
        rule.onNodeWithText("Включить Tor").performClick()
        orbotSays("ON")
        rule.onNodeWithText("Работает").assertExists()
        assertEquals(listOf("127.0.0.1:8118", "127.0.0.1", "localhost"), ProxyWebView.proxy)
        // Turning Tor off must clear the override, which sets proxy back to null, and show the
        // start button again.
        rule.onNodeWithText("Отключить Tor").performClick()
        rule.onNodeWithText("Выключен").assertExists()
        assertNull(ProxyWebView.proxy)
        rule.onNodeWithText("Включить Tor").assertExists()
    }
}

/** The WebView's proxy override: none until [supported]; then the rules it was last given, in [proxy]. */
@Implements(WebViewFeature::class)
class ProxyWebView {
    companion object {
        /**
         * Starts false, so the first part of the test sees no proxy override support.
         */
        var supported = false
        var proxy: List<String>? = null

        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String) = supported && feature == WebViewFeature.PROXY_OVERRIDE
    }
}

@Implements(ProxyController::class)
class ProxyWebViewController {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ProxyController = object : ProxyController() {
            // Records the rules instead of applying them; the executor and listener go unused, so
            // the listener never runs.
            override fun setProxyOverride(config: ProxyConfig, executor: Executor, listener: Runnable) {
                ProxyWebView.proxy = config.proxyRules.map { it.url } + config.bypassRules
            }

            // A null proxy is what the test reads as no override in place.
            override fun clearProxyOverride(executor: Executor, listener: Runnable) {
                ProxyWebView.proxy = null
            }
        }
    }
}
