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
    private val isSelected: Boolean,
    private val subtitle: String?,
    private val title: String?,
    private val torState: TorState,
    private val wireGuardState: WireGuardState,
    private val isEnabled: Boolean,
    private val onLevelChange: (PrivacyLevel) -> Unit,
    private val onEngineChange: (SearchEngine) -> Unit,
    private val value: () -> Unit,
    private val onInstallOrbot: () -> Unit,
    private val onTorStart: () -> Unit,
    private val onTorStop: () -> Unit,
    private val onClear: (Any?) -> Unit,
    private val onSelect: () -> Unit,
    private val onBack: () -> Unit,
    private val changed: Int,
    private val defaultFlags: Int
) : Function2<Composer, Int, Any?> {
    /**
     * p1 is the composer of the current pass and p2 its changed bits. The stored changed and
     * defaultFlags keep the values captured when this object was built.
     */
    override fun invoke(p1: Composer, p2: Int): Any? {
        // The argument order must match settingsScreenLambda's parameters. Several callbacks share
        // the type () -> Unit, so a swap still compiles but wires the wrong action.
        return settingsScreenLambda(
            uiState,
            isSelected,
            subtitle,
            title,
            torState,
            wireGuardState,
            isEnabled,
            onLevelChange,
            onEngineChange,
            value,
            onInstallOrbot,
            onTorStart,
            onTorStop,
            onClear,
            onSelect,
            onBack,
            changed,
            defaultFlags,
            p1,
            p2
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
    isSelected: Boolean,
    subtitle: String?,
    title: String?,
    torState: TorState,
    wireGuardState: WireGuardState,
    isEnabled: Boolean,
    onLevelChange: (PrivacyLevel) -> Unit,
    onEngineChange: (SearchEngine) -> Unit,
    value: () -> Unit,
    onInstallOrbot: () -> Unit,
    onTorStart: () -> Unit,
    onTorStop: () -> Unit,
    onClear: (Any?) -> Unit,
    onSelect: () -> Unit,
    onBack: () -> Unit,
    changed: Int,
    defaultFlags: Int,
    composer: Composer,
    changedFlags: Int,
): Any? {
    val content: @Composable () -> Unit = {
        SettingsScreen(
            ui = uiState,
            isNative = isSelected,
            fingerprintSummary = subtitle.orEmpty(),
            sessionId = title.orEmpty(),
            torState = torState,
            wireGuardState = wireGuardState,
            isOrbotInstalled = isEnabled,
            onLevelChange = onLevelChange,
            onEngineChange = onEngineChange,
            onDismiss = value,
            onTorStart = onTorStart,
            onTorStop = onTorStop,
            onInstallOrbot = onInstallOrbot,
            onWireGuardConfigChange = onClear,
            onWireGuardStart = onSelect,
            onWireGuardStop = onBack,
        )
    }
    return (content as (Composer, Int) -> Any?)(composer, changedFlags)
}
