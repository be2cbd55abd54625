/*
 * Renders read-only settings rows for the core in use, the profile, a shortened session id and the
 * blocked-tracker count.
 */
package plus.nadezhda.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import plus.nadezhda.tracker.TrackerBlocker
import plus.nadezhda.ui.theme.appleGreen
import plus.nadezhda.ui.theme.appleRed

@Composable
internal fun ColumnScope.DeviceInfoSection(isNative: Boolean, fingerprintSummary: String, sessionId: String) {
    InfoRow("Ядро", if (isNative) "Нативное Rust-ядро" else "Kotlin fallback",
        if (isNative) appleGreen else appleRed)
    InfoRow("Профиль", fingerprintSummary)
    // take(8) keeps at most eight characters, so a shorter id appears whole but still followed by
    // the ellipsis.
    InfoRow("Session ID", sessionId.take(8) + "…")
    InfoRow("Заблокировано трекеров", TrackerBlocker.blockedCount.toString())
}
