/*
 * Immutable browser tab state, whose defaults give a blank, idle tab with a random UUID id.
 */
package plus.nadezhda.ui.browser

import java.util.UUID

data class Tab(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "Новая вкладка",
    val url: String = "about:blank",
    val favicon: Any? = null,
    val isLoading: Boolean = false,
    val progress: Int = 0,
)
