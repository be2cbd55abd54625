/*
 * Pairs a destination URL with the queries scheduled alongside it.
 */
package plus.nadezhda.ui.browser

import plus.nadezhda.core.ScheduledQuery

data class NavigateCommand(val url: String, val schedule: List<ScheduledQuery>)
