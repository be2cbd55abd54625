package plus.nadezhda.net

import android.content.Context
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Brings a WireGuard tunnel up/down. The caller hands a .conf as a String to [start].
 */
class WireGuardController(private val appContext: Context) {

    private val _state = MutableStateFlow<WireGuardState>(WireGuardState.Off)
    val state: StateFlow<WireGuardState> = _state.asStateFlow()

    // One at a time, in call order, so a stop right after a start runs after it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    @Volatile
    var currentConfig: Config? = null
        private set

    private val backend: Backend by lazy { GoBackend(appContext) }

    // A stable per-app tunnel handle.
    private val tunnel = NadezhdaTunnel()

    fun start(configText: String) {
        scope.launch {
            _state.value = WireGuardState.Connecting
            try {
                val cfg = Config.parse(configText.byteInputStream())
                currentConfig = cfg
                backend.setState(tunnel, Tunnel.State.UP, cfg)
                val endpoint = cfg.peers.firstOrNull()?.endpoint?.orElse(null)?.toString().orEmpty()
                _state.value = WireGuardState.On(endpoint)
            } catch (t: Throwable) {
                _state.value = WireGuardState.Error(t.message ?: "unknown error")
            }
        }
    }

    fun stop() {
        scope.launch {
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            _state.value = WireGuardState.Off
        }
    }

    /**
     * Tunnel handle named "nadezhda0".
     */
    private class NadezhdaTunnel : Tunnel {
        override fun getName(): String = "nadezhda0"

        override fun onStateChange(newState: Tunnel.State) {
            // Noop; _state is driven by the coroutine that calls setState().
        }
    }
}

/**
 * Быстрая проверка, похож ли текстовый ввод на конфигурационный файл WireGuard:
 * нужны секции [Interface] и [Peer], а также PrivateKey и PublicKey (без учёта регистра).
 */
fun looksLikeWireGuardConfig(text: String): Boolean {
    val t = text.trim()
    if (t.isEmpty()) return false
    // All four markers only need to appear somewhere. Their order and placement are not checked.
    return t.contains("[Interface]", ignoreCase = true) &&
        t.contains("[Peer]", ignoreCase = true) &&
        t.contains("PrivateKey", ignoreCase = true) &&
        t.contains("PublicKey", ignoreCase = true)
}
