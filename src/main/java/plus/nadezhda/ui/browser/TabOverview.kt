/*
 * Draws a full-screen list of ui.tabs under a header with a new-tab and a Done button, keeping no
 * state of its own besides the scroll position. Each row passes its position in ui.tabs to
 * onSelect or onClose, so the caller must read that index against the same list; BrowserApp does
 * so before closing. The highlight compares that position to ui.activeTabIndex. Whether selecting
 * or adding a tab also leaves this screen is up to the callbacks.
 */
package plus.nadezhda.ui.browser

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plus.nadezhda.ui.theme.appleLabel
import plus.nadezhda.ui.theme.appleLabel2
import plus.nadezhda.ui.theme.appleSurface
import plus.nadezhda.ui.theme.appleSurface2

/**
 * The open tabs, each with its title and address; the active one is set off by a lighter surface.
 */
@Composable
fun TabOverview(
    ui: BrowserUiState,
    onSelect: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onNewTab: () -> Unit,
    onDismiss: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets padding keeps the header out from under the status bar and cutouts.
        Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Вкладки", color = appleLabel, style = MaterialTheme.typography.titleLarge)
                // The weighted spacer pushes the two buttons to the right edge.
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onNewTab) {
                    Icon(Icons.Rounded.Add, contentDescription = "Новая вкладка", tint = MaterialTheme.colorScheme.primary)
                }
                TextButton(onClick = onDismiss) { Text("Готово") }
            }
            // A scrolling Column, not a lazy list, composes every row at once, with 8.dp between
            // rows.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are not keyed, so Compose matches them by position; after a close, the row
                // at an index shows whatever tab now sits there.
                ui.tabs.forEachIndexed { index, tab ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(if (index == ui.activeTabIndex) appleSurface2 else appleSurface, RoundedCornerShape(14.dp))
                            .clickable { onSelect(index) }
                            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight leaves the close button its room, so long titles and
                        // addresses are cut with an ellipsis on one line instead.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(tab.title, color = appleLabel, style = MaterialTheme.typography.titleMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(tab.url, color = appleLabel2, style = MaterialTheme.typography.labelMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Passes the index, not the tab, so the close must be handled against the
                        // list this row was drawn from.
                        IconButton(onClick = { onClose(index) }) {
                            Icon(Icons.Rounded.Close, contentDescription = "Закрыть вкладку", tint = appleLabel2)
                        }
                    }
                }
            }
        }
    }
}
