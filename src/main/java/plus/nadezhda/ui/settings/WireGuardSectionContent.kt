/*
 * Renders the WireGuard settings block: a status row coloured by state, an editable config field,
 * and start and stop buttons. Edits go out through onWireGuardConfigChange, and the field shows
 * ui.wireGuardConfigText as the caller passes it back in. Start first checks VPN permission. It
 * then either calls onWireGuardStart directly or hands the system consent intent to the launcher
 * supplied by the caller. Button enablement is recomputed from the current state and config text
 * on each composition.
 */
package plus.nadezhda.ui.settings

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import plus.nadezhda.net.WireGuardState
import plus.nadezhda.net.label
import plus.nadezhda.net.looksLikeWireGuardConfig
import plus.nadezhda.ui.browser.BrowserUiState
import plus.nadezhda.ui.theme.appleGreen
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleRed

@Composable
internal fun ColumnScope.WireGuardSection(
    wireGuardState: WireGuardState,
    ui: BrowserUiState,
    onWireGuardConfigChange: (String) -> Unit,
    context: Context,
    onWireGuardStart: () -> Unit,
    vpnPrepareLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onWireGuardStop: () -> Unit,
) {
    // On is shown green and Error red; every other state passes null for the colour.
    InfoRow("Статус", wireGuardState.label(), when (wireGuardState) {
        is WireGuardState.On -> appleGreen
        is WireGuardState.Error -> appleRed
        else -> null
    })
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Конфиг (.conf)", color = appleLabel2, style = MaterialTheme.typography.labelMedium)
        // The field is controlled, so typed text appears only once the caller feeds it back
        // through ui.
        OutlinedTextField(
            value = ui.wireGuardConfigText,
            onValueChange = onWireGuardConfigChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            textStyle = MaterialTheme.typography.bodySmall,
            placeholder = { Text("[Interface]\nPrivateKey = …\n\n[Peer]\nEndpoint = …") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrect = false,
            ),
        )
        // The check reruns on every recomposition, so the buttons follow each edit of the config
        // text.
        val isValid = looksLikeWireGuardConfig(ui.wireGuardConfigText)
        val canStart = isValid && wireGuardState !is WireGuardState.On
        // Connecting counts as stoppable, so an attempt that is still in progress can be
        // cancelled.
        val canStop = wireGuardState is WireGuardState.On ||
            wireGuardState is WireGuardState.Connecting
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    // A non-null intent means the user has not yet granted VPN permission.
                    val prepare = VpnService.prepare(context)
                    if (prepare == null) onWireGuardStart()
                    else vpnPrepareLauncher.launch(prepare)
                },
                modifier = Modifier.weight(1f),
                enabled = canStart && !canStop,
            ) { Text("Запустить") }
            // Stop makes no permission check and is enabled for On or Connecting, whatever the
            // config text holds.
            OutlinedButton(
                onClick = onWireGuardStop,
                modifier = Modifier.weight(1f),
                enabled = canStop,
            ) { Text("Остановить") }
        }
    }
}
