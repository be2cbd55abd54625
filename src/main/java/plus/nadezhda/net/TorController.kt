/*
 * Tracks Tor through the Orbot app and routes WebView traffic through Orbot's local HTTP proxy
 * while Orbot reports it is on. requestStart checks that Orbot is installed, sets Starting,
 * registers one status receiver and broadcasts a start request. The receiver maps Orbot's status
 * strings to TorState and turns the WebView proxy override on or off. All callers share one
 * process-wide StateFlow, and any step can overwrite it with Error. stop only resets the state and
 * clears the override; it sends nothing to Orbot.
 */
package plus.nadezhda.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tor on Android via the Orbot app (org.torproject.android). We detect it, ask it
 * to start, and feed its status back into the WebView proxy override.
 *
 * If Orbot isn't installed, [requestStart] moves this controller to [TorState.NotInstalled].
 */
object TorController {

    const val ORBOT_PACKAGE = "org.torproject.android"
    private const val ORBOT_ACTION_START = "org.torproject.android.intent.action.START"
    private const val ORBOT_ACTION_STATUS = "org.torproject.android.intent.action.STATUS"
    private const val ORBOT_EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS"
    private const val ORBOT_EXTRA_PACKAGE_NAME = "org.torproject.android.intent.extra.PACKAGE_NAME"

    // Local HTTP proxy endpoint used for the WebView proxy override.
    private const val ORBOT_HTTP_HOST = "127.0.0.1"
    private const val ORBOT_HTTP_PORT = 8118

    private val _state = MutableStateFlow<TorState>(TorState.Off)
    val state: StateFlow<TorState> = _state.asStateFlow()

    /**
     * Stays null until the first requestStart, so ensureReceiver registers only one status
     * receiver.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Any exception from the lookup, not only package-not-found, counts as not installed.
     */
    fun isOrbotInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(ORBOT_PACKAGE, 0)
        true
    } catch (_: Throwable) { false }

    /** Ask Orbot to bootstrap. */
    fun requestStart(context: Context) {
        // Returns before a receiver is registered, so no status updates follow this state.
        if (!isOrbotInstalled(context)) {
            _state.value = TorState.NotInstalled
            return
        }
        _state.value = TorState.Starting
        // Registers before the broadcast so that a quick status reply is not missed.
        ensureReceiver(context)
        val intent = Intent(ORBOT_ACTION_START).apply {
            setPackage(ORBOT_PACKAGE)
            putExtra(ORBOT_EXTRA_PACKAGE_NAME, context.packageName)
        }
        // Only a send failure changes state; a successful send leaves Starting until Orbot sends a
        // status broadcast.
        runCatching { context.sendBroadcast(intent) }
            .onFailure { _state.value = TorState.Error(it.message ?: "broadcast failed") }
    }

    fun stop(context: Context) {
        // We just tear down our local proxy override.
        _state.value = TorState.Off
        applyProxy(context, enable = false)
    }

    fun applyProxy(context: Context, enable: Boolean) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // Disabling on an unsupported WebView has nothing to clear, so the current state (for
            // example Off from stop) is kept.
            if (enable) _state.value = TorState.Error("proxy override unsupported")
            return
        }
        // Runs the completion callbacks on whatever thread delivers them; both callbacks are
        // empty.
        val executor = Executor { it.run() }
        try {
            if (enable) {
                // Loopback addresses bypass the proxy, so local connections are not sent through
                // it.
                val cfg = ProxyConfig.Builder()
                    .addProxyRule("$ORBOT_HTTP_HOST:$ORBOT_HTTP_PORT")
                    .addBypassRule("127.0.0.1")
                    .addBypassRule("localhost")
                    .build()
                ProxyController.getInstance().setProxyOverride(cfg, executor) { }
            } else {
                ProxyController.getInstance().clearProxyOverride(executor) { }
            }
        } catch (t: Throwable) {
            // Can replace the On that the receiver set just before calling applyProxy.
            _state.value = TorState.Error(t.message ?: "proxy apply failed")
        }
    }

    /** Open Orbot's Play Store page. */
    fun openInstallPage(context: Context) {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$ORBOT_PACKAGE")
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failed launch, such as when no app handles the link, is ignored.
        runCatching { context.startActivity(intent) }
    }

    private fun ensureReceiver(context: Context) {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Intents without a status string are ignored, and unknown values match no branch,
                // so the state stays unchanged.
                val status = intent?.getStringExtra(ORBOT_EXTRA_STATUS) ?: return
                when (status) {
                    "ON" -> {
                        _state.value = TorState.On
                        // Uses the application context captured from the first caller, so the
                        // receiver does not hold an activity.
                        applyProxy(context.applicationContext, enable = true)
                    }
                    "STARTING", "STOPPING" -> _state.value = TorState.Starting
                    "OFF" -> {
                        _state.value = TorState.Off
                        applyProxy(context.applicationContext, enable = false)
                    }
                }
            }
        }
        val filter = IntentFilter(ORBOT_ACTION_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Must be exported because the status comes from another app; Android 13 and later
            // require this flag to be explicit.
            context.applicationContext.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.applicationContext.registerReceiver(r, filter)
        }
        receiver = r
    }
}
