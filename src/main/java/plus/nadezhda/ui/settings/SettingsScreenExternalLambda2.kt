package plus.nadezhda.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.ui.browser.BrowserUiState

/**
* Holds the settings screen arguments and forwards them, together with the
* composer and its changed flags, to [settingsScreenLambda].
*/
class SettingsScreenExternalLambda2(
    private val uiState: BrowserUiState,
    private val isNative: Boolean,
    private val fingerprintSummary: String?,
    private val sessionId: String?,
    private val torState: TorState,
    private val wireGuardState: WireGuardState,
    private val isOrbotInstalled: Boolean,
    private val onLevelChange: (PrivacyLevel) -> Unit,
    private val onEngineChange: (SearchEngine) -> Unit,
    private val onDismiss: () -> Unit,
    private val onInstallOrbot: () -> Unit,
    private val onTorStart: () -> Unit,
    private val onTorStop: () -> Unit,
    private val onWireGuardConfigChange: (Any?) -> Unit,
    private val onWireGuardStart: () -> Unit,
    private val onWireGuardStop: () -> Unit,
    private val changed: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Any?> {
    /**
     * composer is the composer of the current pass and changedFlags its changed bits. The stored
     * changed and defaultFlags keep the values captured when this object was built.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The argument order must match settingsScreenLambda's parameters. Several callbacks share
        // the type () -> Unit, so a swap still compiles but wires the wrong action.
        return settingsScreenLambda(
            uiState,
            isNative,
            fingerprintSummary,
            sessionId,
            torState,
            wireGuardState,
            isOrbotInstalled,
            onLevelChange,
            onEngineChange,
            onDismiss,
            onInstallOrbot,
            onTorStart,
            onTorStop,
            onWireGuardConfigChange,
            onWireGuardStart,
            onWireGuardStop,
            changed,
            defaultFlags,
            composer,
            changedFlags
        )
    }
}

/**
 * Renders [SettingsScreen] with the held arguments in the composition that [composer] belongs to.
 * changed and defaultFlags belong to the captured call site; the composer's own flags are passed on.
 */
@Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
internal fun settingsScreenLambda(
    uiState: BrowserUiState,
    isNative: Boolean,
    fingerprintSummary: String?,
    sessionId: String?,
    torState: TorState,
    wireGuardState: WireGuardState,
    isOrbotInstalled: Boolean,
    onLevelChange: (PrivacyLevel) -> Unit,
    onEngineChange: (SearchEngine) -> Unit,
    onDismiss: () -> Unit,
    onInstallOrbot: () -> Unit,
    onTorStart: () -> Unit,
    onTorStop: () -> Unit,
    onWireGuardConfigChange: (Any?) -> Unit,
    onWireGuardStart: () -> Unit,
    onWireGuardStop: () -> Unit,
    changed: Int,
    defaultFlags: Int,
    composer: Composer,
    changedFlags: Int,
): Any? {
    val content: @Composable () -> Unit = {
        SettingsScreen(
            ui = uiState,
            isNative = isNative,
            fingerprintSummary = fingerprintSummary.orEmpty(),
            sessionId = sessionId.orEmpty(),
            torState = torState,
            wireGuardState = wireGuardState,
            isOrbotInstalled = isOrbotInstalled,
            onLevelChange = onLevelChange,
            onEngineChange = onEngineChange,
            onDismiss = onDismiss,
            onTorStart = onTorStart,
            onTorStop = onTorStop,
            onInstallOrbot = onInstallOrbot,
            onWireGuardConfigChange = onWireGuardConfigChange,
            onWireGuardStart = onWireGuardStart,
            onWireGuardStop = onWireGuardStop,
        )
    }
    return (content as (Composer, Int) -> Any?)(composer, changedFlags)
}
