package plus.nadezhda.ui.settings

import android.app.Activity
import android.net.VpnService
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
    // Read here because VpnService.prepare needs a Context inside the click lambda, where
    // composition locals cannot be read.
    val context = LocalContext.current
    // Starts the tunnel once the user has granted the VPN permission
    val vpnPrepareLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) onWireGuardStart()
        }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Status-bar inset padding keeps the header from drawing under the status bar.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Настройки", color = appleLabel, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("Готово") }
            }

            // The header Row stays outside this scrolling Column, so "Готово" remains visible
            // while sections scroll.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Section("Уровень приватности") {
                    // Rows follow the declaration order of the enum. Adding a constant adds a row
                    // here automatically.
                    PrivacyLevel.values().forEach { level ->
                        OptionRow(
                            label = level.displayName,
                            subtitle = levelSubtitle(level),
                            selected = ui.privacyLevel == level,
                            onClick = { onLevelChange(level) },
                        )
                    }
                }

                Section("Поисковик") {
                    // Rows follow SearchEngine declaration order. Only engines flagged isPrivate
                    // get a subtitle.
                    SearchEngine.values().forEach { engine ->
                        OptionRow(
                            label = engine.displayName,
                            subtitle = if (engine.isPrivate) "Приватный" else null,
                            selected = ui.searchEngine == engine,
                            onClick = { onEngineChange(engine) },
                        )
                    }
                }

                Section("Tor (через Orbot)") {
                    // A missing Orbot wins over torState, so the install row shows whatever state
                    // is reported.
                    if (!isOrbotInstalled) {
                        ActionRow(
                            label = "Установить Orbot",
                            subtitle = "Tor-клиент требуется для маршрута через Tor",
                            onClick = onInstallOrbot,
                        )
                    } else when (torState) {
                        // Gives the same install row when the state says not installed but the
                        // package check found Orbot.
                        TorState.NOT_INSTALLED -> ActionRow(
                            label = "Установить Orbot",
                            subtitle = "Tor-клиент требуется для маршрута через Tor",
                            onClick = onInstallOrbot,
                        )
                        TorState.INSTALLED -> ActionRow(
                            label = "Статус: остановлен",
                            subtitle = "Включить через панель уведомлений Orbot",
                            onClick = onInstallOrbot,
                        )
                        TorState.RUNNING -> ActionRow(
                            label = "Статус: работает",
                            subtitle = "Нажмите, чтобы остановить (требуется действие в Orbot)",
                            onClick = onTorStop,
                        )
                        TorState.ERROR -> ActionRow(
                            label = "Статус: ошибка",
                            subtitle = "Перезапустите из Orbot",
                            onClick = onTorStart,
                        )
                    }
                }

                Section("WireGuard") {
                    // Shows the raw enum constant name, so renaming a WireGuardState constant
                    // changes the visible text.
                    InfoRow("Статус", wireGuardState.name)
                    InfoRow("Конфигурация", ui.wireGuardConfigReference ?: "(не задана)")
                    // With no reference set, "nadezhda" counts as current, so one option always
                    // carries the check mark while the row above still shows "(не задана)".
                    val current = ui.wireGuardConfigReference ?: "nadezhda"
                    OptionRow("nadezhda", selected = current == "nadezhda") { onWireGuardConfigChange("nadezhda") }
                    OptionRow("backup", selected = current == "backup") { onWireGuardConfigChange("backup") }
                    ActionRow(
                        label = if (wireGuardState == WireGuardState.RUNNING) "Отключить VPN" else "Подключить VPN",
                        subtitle = null,
                        onClick = {
                            if (wireGuardState == WireGuardState.RUNNING) onWireGuardStop()
                            else {
                                // VpnService.prepare returns an Intent only while this app lacks
                                // VPN consent. Null means consent is already held, so the tunnel
                                // starts at once without the system dialog.
                                val prepareIntent = VpnService.prepare(context)
                                if (prepareIntent != null) vpnPrepareLauncher.launch(prepareIntent)
                                else onWireGuardStart()
                            }
                        },
                    )
                }

                Section("Статус сессии") {
                    InfoRow("WebView isolation", if (isNative) "Активен (runtime)" else "Недоступен")
                    // ifBlank also catches whitespace-only strings, so those show the placeholder
                    // too.
                    InfoRow("Fingerprint", fingerprintSummary.ifBlank { "(не готов)" })
                    InfoRow("ID сессии", sessionId.ifBlank { "(не сгенерирован)" })
                }

                Section("О браузере") {
                    // Selected is fixed false and the click does nothing, so this row is display
                    // only.
                    OptionRow("Надежда · example-dev", subtitle = "Изоляция · WireGuard · Chaff · decoy · fingerprint · canvas", selected = false, onClick = {})
                }
                // Adds to the 24dp spacedBy gap, leaving 48dp below the last section.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * This when is an expression, so a new PrivacyLevel will not compile until it gets a subtitle.
 */
private fun levelSubtitle(level: PrivacyLevel): String = when (level) {
    PrivacyLevel.SPEED -> "Минимум защит. Только блокировка трекеров."
    PrivacyLevel.BALANCED -> "Fingerprint + canvas + 2 decoy-запроса."
    PrivacyLevel.PRIVATE -> "Полная защита + 4 decoy + ротация exit-нод."
    PrivacyLevel.PARANOID -> "Агрессивный шум + 8 decoy + Tor."
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Titles are uppercased here, so callers pass them in normal case.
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
            // Rows stack directly inside the rounded surface with no dividers between them.
            Column { content() }
        }
    }
}

@Composable
private fun OptionRow(label: String, subtitle: String? = null, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the check mark to the trailing edge and lets long labels wrap instead
        // of overlapping it.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = appleLabel, style = MaterialTheme.typography.titleMedium)
            subtitle?.let { Text(it, color = appleLabel2, style = MaterialTheme.typography.labelMedium) }
        }
        if (selected) Icon(Icons.Rounded.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun ActionRow(label: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
            subtitle?.let { Text(it, color = appleLabel2, style = MaterialTheme.typography.labelMedium) }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String, accent: Color? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = appleLabel, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.weight(1f))
        // Without an accent, the value uses the secondary label colour.
        Text(value, color = accent ?: appleLabel2, style = MaterialTheme.typography.bodyMedium)
    }
}
