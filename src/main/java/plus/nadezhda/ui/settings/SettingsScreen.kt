/*
 * Renders the browser's settings screen from the supplied BrowserUiState and network state
 * objects, and reports every user choice back through callback lambdas instead of changing state
 * itself. A fixed header row holds the title and the dismiss button, and below it a scrolling
 * column of titled groups is built with Section and filled with OptionRow and InfoRow entries. The
 * Tor and WireGuard groups are handed to separate composables, and WireGuard also gets the context
 * and the VPN-permission launcher created here. Checkmarks come from comparing ui.privacyLevel and
 * ui.engine with each enum value, so a selection moves only after the caller passes an updated ui.
 */
package plus.nadezhda.ui.settings

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.ui.browser.BrowserUiState
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleSurface

/**
 * Settings sheet: grouped lists, each section a `RoundedCornerShape(14.dp)` surface.
 */
@Composable
fun SettingsScreen(
    ui: BrowserUiState,
    isNative: Boolean,
    fingerprintSummary: String,
    sessionId: String,
    torState: TorState,
    wireGuardState: WireGuardState,
    isOrbotInstalled: Boolean,
    onLevelChange: (PrivacyLevel) -> Unit,
    onEngineChange: (SearchEngine) -> Unit,
    onDismiss: () -> Unit,
    onTorStart: () -> Unit,
    onTorStop: () -> Unit,
    onInstallOrbot: () -> Unit,
    onWireGuardConfigChange: (String) -> Unit,
    onWireGuardStart: () -> Unit,
    onWireGuardStop: () -> Unit,
) {
    // LocalContext can only be read during composition, so it is captured here and passed down to
    // WireGuardSection together with the launcher below.
    val context = LocalContext.current
    // Starts the tunnel once the user has granted the VPN permission
    val vpnPrepareLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) onWireGuardStart()
        }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The status-bar inset padding keeps the header row from drawing under the system status
        // bar.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Настройки", color = appleLabel, style = MaterialTheme.typography.titleLarge)
                // The weighted spacer takes all the free width, which pushes the done button to
                // the trailing edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Готово") }
            }

            // Only this inner column scrolls, so the header stays in place. spacedBy(24.dp) also
            // applies before the trailing Spacer, which leaves 24 + 24 = 48 dp of room after the
            // last group.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Section("Уровень приватности") {
                    // values() yields constants in declaration order, so rows appear in enum
                    // order. A tap only calls onLevelChange; the check moves once ui.privacyLevel
                    // changes.
                    PrivacyLevel.values().forEach { level ->
                        OptionRow(
                            title = level.displayName,
                            subtitle = levelSubtitle(level),
                            selected = ui.privacyLevel == level,
                            onClick = { onLevelChange(level) },
                        )
                    }
                }

                Section("Поисковик") {
                    // Engines that are not private get a null subtitle, so OptionRow shows only
                    // their title.
                    SearchEngine.values().forEach { engine ->
                        OptionRow(
                            title = engine.displayName,
                            subtitle = if (engine.isPrivate) "Приватный" else null,
                            selected = ui.engine == engine,
                            onClick = { onEngineChange(engine) },
                        )
                    }
                }

                Section("Tor (через Orbot)") {
                    // The three callbacks are passed by position, so reordering these arguments
                    // would swap what the Tor buttons do.
                    SettingsScreenTorSection(torState, isOrbotInstalled, onInstallOrbot, onTorStop, onTorStart)
                }

                Section("WireGuard") {
                    // Both onWireGuardStart and the permission launcher are passed in, so a start
                    // can happen directly or via the launcher, whose result calls onWireGuardStart
                    // only on RESULT_OK.
                    WireGuardSection(
                        wireGuardState, ui, onWireGuardConfigChange, context, onWireGuardStart,
                        vpnPrepareLauncher, onWireGuardStop,
                    )
                }

                Section("Статус сессии") {
                    InfoRow("WebView isolation", if (isNative) "Активен (runtime)" else "Недоступен")
                    // ifBlank swaps in a placeholder when the value is empty or only whitespace,
                    // so an empty fingerprintSummary shows "(не готов)".
                    InfoRow("Fingerprint", fingerprintSummary.ifBlank { "(не готов)" })
                    InfoRow("ID сессии", sessionId.ifBlank { "(не сгенерирован)" })
                    // DeviceInfoSection receives the raw values, not the placeholder text shown in
                    // the rows above.
                    DeviceInfoSection(isNative, fingerprintSummary, sessionId)
                }

                Section("О браузере") {
                    // With selected = false and an empty onClick, this row never shows a check and
                    // a tap does nothing.
                    OptionRow("Надежда · example-dev", subtitle = "Изоляция · WireGuard · Chaff · decoy · fingerprint · canvas", selected = false, onClick = {})
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * This when is used as an expression with no else branch, so adding a PrivacyLevel constant fails
 * to compile until it gets a subtitle here.
 */
internal fun levelSubtitle(level: PrivacyLevel): String = when (level) {
    PrivacyLevel.SPEED -> "Минимум защит. Только блокировка трекеров."
    PrivacyLevel.BALANCED -> "Fingerprint + canvas + 2 decoy-запроса."
    PrivacyLevel.PRIVATE -> "Полная защита + 4 decoy + ротация exit-нод."
    PrivacyLevel.PARANOID -> "Агрессивный шум + 8 decoy + Tor."
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title.uppercase(),
            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
            color = appleLabel2,
            style = MaterialTheme.typography.labelMedium,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = appleSurface,
            contentColor = appleLabel,
        ) {
            // The rows are stacked with no spacing, so adjacent rows sit flush inside the rounded
            // card.
            Column { content() }
        }
    }
}

@Composable
internal fun OptionRow(title: String, subtitle: String? = null, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = appleLabel, style = MaterialTheme.typography.titleMedium)
            subtitle?.let { Text(it, color = appleLabel2, style = MaterialTheme.typography.labelMedium) }
        }
        if (selected) Icon(Icons.Rounded.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun ActionRow(title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            subtitle?.let { Text(it, color = appleLabel2, style = MaterialTheme.typography.labelMedium) }
        }
    }
}

@Composable
internal fun InfoRow(title: String, subtitle: String, subtitleColor: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = appleLabel, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.weight(1f))
        // Without a subtitleColor, the value uses the secondary label colour.
        Text(subtitle, color = subtitleColor ?: appleLabel2, style = MaterialTheme.typography.bodyMedium)
    }
}
