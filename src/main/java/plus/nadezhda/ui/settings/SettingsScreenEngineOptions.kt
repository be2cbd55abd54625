package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.ui.browser.BrowserUiState

/**
* Per-engine radio list. Iterating [SearchEngine.values()] gives one row for
* every engine of the enum.
*/
@Composable
private fun ColumnScope.SettingsScreenEngineOptions(
    ui: BrowserUiState,
    onEngineChange: (SearchEngine) -> Unit
) {
    // Rows follow enum declaration order; only the engine equal to ui.engine is selected.
    for (eng in SearchEngine.values()) {
        OptionRow(
            title = eng.displayName,
            selected = eng == ui.engine,
            onClick = remember(onEngineChange, eng) { { onEngineChange(eng) } }
        )
    }
}
