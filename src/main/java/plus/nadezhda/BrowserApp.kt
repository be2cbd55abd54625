/*
 * Picks one screen per composition from the view model's state: settings when open, else the tab
 * overview when open, else a column with the address bar row over the active tab's WebView. The
 * view model's flows are collected as Compose state, so any change recomposes this choice. A
 * remembered map from tab id to WebView is handed to BrowserWebView, and the overview's close
 * handler takes entries out of it. Submitting, whether typed or from a page opening a new window,
 * asks the view model for a command and posts each query of its schedule to DecoyDispatcher after
 * that query's delay.
 */
package plus.nadezhda

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import plus.nadezhda.net.TorState
import plus.nadezhda.ui.browser.AddressBar
import plus.nadezhda.ui.browser.BrowserViewModel
import plus.nadezhda.ui.browser.BrowserWebView
import plus.nadezhda.ui.browser.DecoyDispatcher
import plus.nadezhda.ui.browser.TabOverview
import plus.nadezhda.ui.settings.SettingsScreen
import plus.nadezhda.ui.theme.NadezhdaTheme
import plus.nadezhda.ui.theme.appleLabel

/**
 * The whole app: the browser screen (address bar over the active tab's page), or the settings or
 * the tab overview in its place.
 */
@Composable
fun BrowserApp() {
    NadezhdaTheme {
        // viewModel() returns the same instance across recompositions of this activity; the tests
        // reach it through ViewModelProvider(activity).
        val vm: BrowserViewModel = viewModel()
        val ui by vm.ui.collectAsState()
        val torState by vm.torState.collectAsState()
        val wireGuardState by vm.wireGuardState.collectAsState()
        // Survives recomposition but not the composition itself; tab ids are the keys, and closing
        // a tab in the overview removes and destroys its entry.
        val webViewByTab = remember { mutableStateMapOf<String, WebView>() }
        // The application context, not the activity, goes into the delayed dispatches, which may
        // run well after this composition.
        val appContext = LocalContext.current.applicationContext
        val submit = {
            val command = vm.onAddressSubmit()
            val session = vm.session
            // Each query of the schedule goes to the dispatcher after its delay, which passes over
            // the real one; the main looper keeps them while the app runs.
            val main = Handler(Looper.getMainLooper())
            command.schedule.forEach { q ->
                main.postDelayed({ DecoyDispatcher.dispatch(appContext, q, session) }, q.delayMs)
            }
        }

        // Settings is checked first, so it wins if both it and the overview are marked open.
        if (ui.isSettingsOpen) {
            // Asked again on every recomposition of this branch, so the status follows an install
            // once the screen recomposes.
            val orbotInstalled = vm.isOrbotInstalled()
            SettingsScreen(
                ui = ui,
                isNative = vm.session.isNative,
                fingerprintSummary = vm.session.fingerprintSummary,
                sessionId = vm.session.sessionId,
                // Without Orbot the status says it is missing, whatever state Tor was last in.
                torState = if (orbotInstalled) torState else TorState.NotInstalled,
                wireGuardState = wireGuardState,
                isOrbotInstalled = orbotInstalled,
                onLevelChange = vm::setPrivacyLevel,
                onEngineChange = vm::setEngine,
                onDismiss = vm::closeSettings,
                onTorStart = vm::requestTorStart,
                onTorStop = vm::stopTor,
                onInstallOrbot = vm::openOrbotInstall,
                onWireGuardConfigChange = vm::onWireGuardConfigChange,
                onWireGuardStart = vm::startWireGuard,
                onWireGuardStop = vm::stopWireGuard,
            )
            // Ends the theme's content here; the browser column below is not composed while
            // settings are shown.
            return@NadezhdaTheme
        }
        if (ui.isOverviewOpen) {
            // onClose reads the tab id before vm.closeTab, while the index still points at that
            // tab; remove returns null for a tab with no WebView stored, and then nothing is
            // destroyed.
            TabOverview(
                ui = ui,
                onSelect = vm::selectTab,
                onClose = { index ->
                    webViewByTab.remove(ui.tabs[index].id)?.destroy()
                    vm.closeTab(index)
                },
                onNewTab = vm::newTab,
                onDismiss = vm::closeOverview,
            )
            return@NadezhdaTheme
        }
        // Insets padding keeps the bar and page clear of system bars and cutouts.
        Column(
            Modifier.fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .windowInsetsPadding(WindowInsets.safeDrawing),
        ) {
            Row(
                Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the bar all the width left after the two icon buttons.
                AddressBar(
                    text = ui.addressText,
                    loading = ui.activeTab.isLoading,
                    onTextChange = vm::onAddressChange,
                    onSubmit = submit,
                    modifier = Modifier.weight(1f),
                )
                // The content description is what the tab tests click; the box shows the tab
                // count, e.g. 2 after a second tab is opened.
                IconButton(onClick = vm::openOverview, modifier = Modifier.semantics { contentDescription = "Вкладки" }) {
                    Box(
                        Modifier.size(22.dp).border(1.5.dp, appleLabel, RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("${ui.tabs.size}", color = appleLabel, style = MaterialTheme.typography.labelMedium)
                    }
                }
                IconButton(onClick = vm::openSettings) {
                    Icon(Icons.Rounded.Settings, contentDescription = "Настройки", tint = appleLabel)
                }
            }
            val tab = ui.activeTab
            // Keyed by the tab, so switching tabs shows the WebView of the tab now active.
            key(tab.id) {
                // A page asking for a new window becomes a new, active tab whose address is the
                // URL, submitted through the same path as typed input, schedule included.
                BrowserWebView(
                    url = tab.url,
                    session = vm.session,
                    webViewByTab = webViewByTab,
                    tabId = tab.id,
                    onPageStarted = vm::onPageStarted,
                    onProgress = vm::onProgress,
                    onPageFinished = vm::onPageFinished,
                    onOpenedNewWindow = { url ->
                        vm.newTab()
                        vm.onAddressChange(url)
                        submit()
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
