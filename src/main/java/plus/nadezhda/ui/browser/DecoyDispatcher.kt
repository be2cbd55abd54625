/*
 * Builds a search URL for a scheduled query and loads it in a WebView that sends the session's
 * user agent and Accept-Language header. The engine name is resolved to a SearchEngine constant,
 * the query is URL-encoded onto that engine's base URL, and the WebView tears itself down from
 * onPageFinished.
 */
package plus.nadezhda.ui.browser

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.URLEncoder
import plus.nadezhda.core.PrivacySession
import plus.nadezhda.core.ScheduledQuery
import plus.nadezhda.core.SearchEngine

/**
 * Loads a *decoy* query in a throwaway background WebView. The user never sees it.
 * Real queries are ignored here.
 */
object DecoyDispatcher {
    fun dispatch(context: Context, q: ScheduledQuery, session: PrivacySession) {
        if (q.isReal) return
        // valueOf throws for any name that doesn't exactly match a constant, and runCatching turns
        // that into the DuckDuckGo default.
        val engine = runCatching { SearchEngine.valueOf(q.engine) }
            .getOrDefault(SearchEngine.DUCKDUCKGO)
        // Form encoding turns spaces into plus signs, so "a b" is appended as "a+b".
        val url = engine.baseUrl + URLEncoder.encode(q.query, "UTF-8")
        val wv = WebView(context).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                allowFileAccess = false
                cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
                userAgentString = session.userAgent
                mediaPlaybackRequiresUserGesture = true
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Tear the WebView down once the page has finished loading.
                    view?.stopLoading()
                    view?.clearHistory()
                    view?.destroy()
                }
            }
            clearCache(true)
            @Suppress("DEPRECATION") clearFormData()
            clearHistory()
        }
        wv.loadUrl(url, mapOf("Accept-Language" to session.acceptLanguage))
    }
}
