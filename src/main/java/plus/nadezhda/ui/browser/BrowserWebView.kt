package plus.nadezhda.ui.browser

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import plus.nadezhda.core.PrivacySession
import plus.nadezhda.tracker.TrackerBlocker

/**
 * Обёртка над Android WebView с нашим hardened-конфигом.
 *
 * - JavaScript включён; session.injectedJs инжектится в onPageStarted.
 * - DOM Storage включён.
 * - Файлы и контент: выключено (приватность).
 * - Mixed content: блокируем HTTP-ресурсы на HTTPS страницах.
 * - User-Agent: из PrivacySession.
 * - Ad-blocking: TrackerBlocker.isBlocked() на каждом WebResourceRequest.
 */
@Composable
fun BrowserWebView(
    url: String,
    session: PrivacySession,
    webViewByTab: SnapshotStateMap<String, WebView>,
    tabId: String,
    onPageStarted: (String) -> Unit,
    onProgress: (Int) -> Unit,
    onPageFinished: (url: String, title: String) -> Unit,
    onOpenedNewWindow: (url: String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // One WebView per tabId: it survives recomposition with its page state, a tabId seen before
    // gets its view back from webViewByTab, and a new tabId builds a new view and registers it there.
    val view = remember(tabId) {
        webViewByTab[tabId] ?: WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = false
                cacheMode = WebSettings.LOAD_DEFAULT
                setBuiltInZoomControls(true)
                displayZoomControls = false
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                // Fixed at 100 so the system font scale does not resize pages.
                textZoom = 100
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_AUTO)
                }
            }
            // Cookies разрешены, third-party cookies — нет
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            // Third-party cookies are set per WebView, while setAcceptCookie applies to the
            // process-wide CookieManager.
            cm.setAcceptThirdPartyCookies(this, false)
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            webViewByTab[tabId] = this
        }
    }

    // User-Agent и клиенты настраиваются заново при смене вкладки или сессии
    LaunchedEffect(tabId, session.sessionId) {
        // The clients capture session and callbacks only when tabId or sessionId changes; new
        // callback lambdas alone do not replace them.
        view.settings.userAgentString = session.userAgent
        view.webViewClient = object : WebViewClient() {
            override fun onPageStarted(v: WebView?, url: String?, favicon: Bitmap?) {
                url?.let { onPageStarted(it) }
                // Runs on every navigation start, before the page's own scripts finish loading.
                v?.evaluateJavascript(session.injectedJs, null)
            }

            override fun onPageFinished(v: WebView?, url: String?) {
                onPageFinished(url ?: "", v?.title ?: "")
            }

            override fun shouldInterceptRequest(v: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val u = request?.url ?: return null
                // A blocked request gets an empty text/plain body instead of null, so the WebView
                // never fetches it; returning null lets the normal network load go ahead.
                if (TrackerBlocker.isBlocked(u)) {
                    // Отдаём пустой ответ
                    return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                return null
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v: WebView?, newProgress: Int) {
                onProgress(newProgress)
            }
            // The title is reported through onPageFinished with the current url, so a page can
            // report more than once.
            override fun onReceivedTitle(v: WebView?, title: String?) {
                onPageFinished(v?.url ?: "", title ?: "")
            }

            // A link that opens a new window gets a throwaway view; the address of its first
            // navigation goes to onOpenedNewWindow instead of loading there.
            override fun onCreateWindow(v: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                transport.webView = WebView(context).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(w: WebView?, request: WebResourceRequest?): Boolean {
                            request?.url?.let { onOpenedNewWindow(it.toString()) }
                            w?.destroy()
                            return true
                        }
                    }
                }
                resultMsg.sendToTarget()
                return true
            }
        }
    }

    // URL-driven load: только при изменении URL (без reload при любом rebuild Composable).
    val lastLoaded = remember(tabId) { mutableStateOf<String?>(view.url) }
    LaunchedEffect(url, tabId) {
        if (url.isBlank() || url == "about:blank") return@LaunchedEffect
        // lastLoaded is kept per tab and starts at the page a reused view shows, so the same url is
        // not reloaded; blank urls and about:blank never load and leave it unchanged.
        if (lastLoaded.value == url) return@LaunchedEffect
        lastLoaded.value = url
        // These headers go only with this top-level request, not with subresources.
        val headers = mapOf("Accept-Language" to session.acceptLanguage)
        view.loadUrl(url, headers)
    }

    AndroidView(
        factory = { view },
        modifier = modifier,
        update = { /* no-op: load handled by LaunchedEffect; creation handled by remember */ }
    )
}
