/*
 * Drives the browser screen by keeping one BrowserUiState in a StateFlow and replacing it with a
 * modified copy on each UI event. It also holds the current PrivacySession and passes Tor and
 * WireGuard start and stop requests to their controllers. Submitted address text becomes either a
 * direct URL or a search. A search goes through the session's decoy schedule, and the schedule is
 * stored in the state. Page callbacks from the web view update only the active tab.
 */
package plus.nadezhda.ui.browser

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import plus.nadezhda.core.PrivacyLevel
import plus.nadezhda.core.PrivacySession
import plus.nadezhda.core.SearchEngine
import plus.nadezhda.net.TorController
import plus.nadezhda.net.TorState
import plus.nadezhda.net.WireGuardController
import plus.nadezhda.net.WireGuardState

/**
 * Композитный state-holder.
 *
 * - владеет [PrivacySession] для одной активной сессии;
 * - управляет списком вкладок;
 * - запускает планировщик decoy-запросов при каждом новом поиске.
 */
class BrowserViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Changing the level or the engine closes this session and creates a new one, so callers
     * should read it again rather than keep a reference.
     */
    var session: PrivacySession = PrivacySession.create()
        private set
    /**
     * Each update reads the current value and writes back a whole new copy, so the UI always sees
     * a complete state.
     */
    private val _ui = MutableStateFlow(BrowserUiState())
    val ui: StateFlow<BrowserUiState> = _ui.asStateFlow()

    val torState: StateFlow<TorState> = TorController.state
    val wireGuardController: WireGuardController = WireGuardController(app.applicationContext)
    val wireGuardState: StateFlow<WireGuardState> = wireGuardController.state

    fun onWireGuardConfigChange(text: String) {
        _ui.value = _ui.value.copy(wireGuardConfigText = text)
    }

    fun requestTorStart() {
        TorController.requestStart(getApplication())
    }

    fun stopTor() {
        TorController.stop(getApplication())
    }

    fun openOrbotInstall() {
        TorController.openInstallPage(getApplication())
    }

    fun isOrbotInstalled(): Boolean = TorController.isOrbotInstalled(getApplication())

    fun startWireGuard() {
        wireGuardController.start(_ui.value.wireGuardConfigText)
    }

    fun stopWireGuard() {
        wireGuardController.stop()
    }

    fun onAddressChange(text: String) {
        _ui.value = _ui.value.copy(addressText = text)
    }

    /**
     * Перейти к адресу. Если введённый текст не похож на URL —
     * трактуем как поисковый запрос и активируем планировщик decoy-запросов.
     */
    fun onAddressSubmit(): NavigateCommand {
        val raw = _ui.value.addressText.trim()
        val target = resolveInput(raw)
        // Progress starts at 5 so the bar shows before the page reports its own progress.
        updateActiveTab { it.copy(url = target.url, isLoading = true, progress = 5) }
        // This is set even for plain URLs, where the schedule is empty, so an earlier search's
        // schedule does not stay visible.
        _ui.value = _ui.value.copy(lastSchedule = target.schedule)
        return target
    }

    fun onPageStarted(url: String) {
        updateActiveTab { it.copy(url = url, isLoading = true, progress = 10) }
    }

    fun onProgress(progress: Int) {
        // Loading ends only at 100: a report of 99 keeps isLoading true.
        updateActiveTab { it.copy(progress = progress, isLoading = progress < 100) }
    }

    fun onPageFinished(url: String, title: String) {
        updateActiveTab {
            it.copy(
                url = url,
                title = title.ifBlank { it.title },
                isLoading = false,
                progress = 100
            )
        }
        // After redirects, the address bar shows the URL the page actually finished on.
        _ui.value = _ui.value.copy(addressText = url)
    }

    fun openOverview() { _ui.value = _ui.value.copy(isOverviewOpen = true) }
    fun closeOverview() { _ui.value = _ui.value.copy(isOverviewOpen = false) }

    fun openSettings() { _ui.value = _ui.value.copy(isSettingsOpen = true) }
    fun closeSettings() { _ui.value = _ui.value.copy(isSettingsOpen = false) }

    fun newTab() {
        val s = _ui.value
        _ui.value = s.copy(
            tabs = s.tabs + Tab(),
            activeTabIndex = s.tabs.size,
            addressText = "",
            isOverviewOpen = false
        )
    }

    fun selectTab(index: Int) {
        val s = _ui.value
        val safe = index.coerceIn(0, s.tabs.lastIndex)
        _ui.value = s.copy(
            activeTabIndex = safe,
            addressText = s.tabs[safe].url.takeIf { it != "about:blank" } ?: "",
            isOverviewOpen = false
        )
    }

    fun closeTab(index: Int) {
        val s = _ui.value
        // Closing the only tab replaces it with a fresh tab, so the list never becomes empty.
        if (s.tabs.size <= 1) {
            _ui.value = s.copy(tabs = listOf(Tab()), activeTabIndex = 0, addressText = "")
            return
        }
        val newTabs = s.tabs.toMutableList().apply { removeAt(index) }
        // Removing an earlier tab shifts the index, so the active tab stays active. With tabs
        // [A,B,C], active 1, closing 0 keeps B. A removal index that is out of range throws.
        val newIndex = when {
            index < s.activeTabIndex -> s.activeTabIndex - 1
            // Closing the active last tab moves to the new last one: with [A,B,C] and active 2,
            // closing 2 makes B active at index 1.
            s.activeTabIndex >= newTabs.size -> newTabs.lastIndex
            else -> s.activeTabIndex
        }
        _ui.value = s.copy(
            tabs = newTabs,
            activeTabIndex = newIndex,
            addressText = newTabs[newIndex].url.takeIf { it != "about:blank" } ?: ""
        )
    }

    fun setPrivacyLevel(level: PrivacyLevel) {
        _ui.value = _ui.value.copy(privacyLevel = level)
        // пересоздать сессию с новым уровнем
        session.close()
        session = PrivacySession.create(level, _ui.value.engine)
    }

    fun setEngine(engine: SearchEngine) {
        _ui.value = _ui.value.copy(engine = engine)
        session.close()
        session = PrivacySession.create(_ui.value.privacyLevel, engine)
    }

    // ---------- helpers ----------

    private fun updateActiveTab(transform: (Tab) -> Tab) {
        val s = _ui.value
        if (s.tabs.isEmpty()) return
        // The index is clamped so a stale activeTabIndex still edits an existing tab.
        val idx = s.activeTabIndex.coerceIn(0, s.tabs.lastIndex)
        val newTabs = s.tabs.toMutableList().also { it[idx] = transform(it[idx]) }
        _ui.value = s.copy(tabs = newTabs)
    }

    private fun resolveInput(input: String): NavigateCommand {
        if (input.isEmpty()) return NavigateCommand("about:blank", emptyList())
        val isUrlLike = input.contains("://") ||
            (input.contains(".") && !input.contains(" ") &&
                Patterns.WEB_URL.matcher(input).matches())
        return if (isUrlLike) {
            val prefixed = if (input.contains("://")) input else "https://$input"
            NavigateCommand(prefixed, emptyList())
        } else {
            val schedule = session.scheduleSearch(input)
            // The first real entry of the schedule is the query that opens; if there is none, the
            // raw input is used.
            val primary = schedule.firstOrNull { it.isReal }?.query ?: input
            val url = _ui.value.engine.baseUrl + urlEncode(primary)
            NavigateCommand(url, schedule)
        }
    }

    private fun urlEncode(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    override fun onCleared() {
        super.onCleared()
        // The session is closed together with the ViewModel so it does not outlive the screen.
        session.close()
    }

}
