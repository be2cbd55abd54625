/*
 * Holds the browser screen state as one immutable value that callers replace with modified copies.
 */
package plus.nadezhda.ui.browser

import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.ScheduledQuery
import plus.nadezhda.core.SearchEngine

data class BrowserUiState(
    val tabs: List<Tab> = listOf(Tab()),
    val activeTabIndex: Int = 0,
    val addressText: String = "",
    val privacyLevel: PrivacyLevel = PrivacyLevel.PRIVATE,
    val engine: SearchEngine = SearchEngine.DUCKDUCKGO,
    val isOverviewOpen: Boolean = false,
    val isSettingsOpen: Boolean = false,
    val lastSchedule: List<ScheduledQuery> = emptyList(),
    val wireGuardConfigText: String = ""
) {
    val activeTab: Tab
        get() = when {
            // An index outside the list falls back to the first tab; with an empty tab list,
            // first() throws.
            activeTabIndex in tabs.indices -> tabs[activeTabIndex]
            else -> tabs.first()
        }
}
