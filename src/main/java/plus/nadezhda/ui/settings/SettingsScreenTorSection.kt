/*
 * Shows the Tor status in an info row colored by state, then one action row picked from Orbot
 * presence and the Tor state, wired to the matching callback.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.net.TorState
import plus.nadezhda.net.label
import plus.nadezhda.ui.theme.appleGreen
import plus.nadezhda.ui.theme.appleRed

@Composable
internal fun ColumnScope.SettingsScreenTorSection(
    torState: TorState,
    isOrbotInstalled: Boolean,
    onInstallOrbot: () -> Unit,
    onTorStop: () -> Unit,
    onTorStart: () -> Unit
) {
    InfoRow(
        title = "Статус",
        subtitle = label(torState),
        subtitleColor = when (torState) {
            // Green only for On; red for any Error (matched with is) and for NotInstalled; null
            // keeps the default color for other states.
            TorState.On -> appleGreen
            is TorState.Error, TorState.NotInstalled -> appleRed
            else -> null
        }
    )
    // The Orbot check comes first, so without Orbot only the install row shows, whatever torState
    // says.
    when {
        !isOrbotInstalled -> {
            ActionRow(
                title = "Установить Orbot",
                subtitle = "Официальный Tor-клиент от Tor Project",
                onClick = onInstallOrbot
            )
        }
        // Starting counts as running, so a start in progress offers stop rather than a second
        // start.
        torState is TorState.On || torState is TorState.Starting -> {
            ActionRow(
                title = "Отключить Tor",
                subtitle = "Браузер перестанет идти через 127.0.0.1:8118",
                onClick = onTorStop
            )
        }
        else -> {
            ActionRow(
                title = "Включить Tor",
                subtitle = "Пустить WebView через Orbot (SOCKS→HTTP :8118)",
                onClick = onTorStart
            )
        }
    }
}
