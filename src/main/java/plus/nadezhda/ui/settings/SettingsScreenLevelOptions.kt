package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.ui.browser.BrowserUiState

/**
* One radio row per [PrivacyLevel], with the subtitle from [levelSubtitle];
* the row of the current level is selected.
*/
@Composable
private fun ColumnScope.SettingsScreenLevelOptions(
    ui: BrowserUiState,
    onLevelChange: (PrivacyLevel) -> Unit
) {
    // Rows appear in enum declaration order, and at most one matches ui.privacyLevel.
    for (level in PrivacyLevel.values()) {
        // The click lambda is remembered per level and is rebuilt only when onLevelChange changes.
        OptionRow(
            title = level.displayName,
            subtitle = levelSubtitle(level),
            selected = level == ui.privacyLevel,
            onClick = remember(onLevelChange, level) { { onLevelChange(level) } }
        )
    }
}
