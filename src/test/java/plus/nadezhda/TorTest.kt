package plus.nadezhda

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tests play Orbot's part: its package is installed, and its status broadcast sent back. */
@RunWith(RobolectricTestRunner::class)
class TorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettingsAt(text: String) {
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.scrollTo(text)
    }

    private fun orbotSays(status: String) {
        rule.activity.application.sendBroadcast(
            Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", status),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun torThroughOrbotFromSettings() {
        val app = rule.activity.application
        openSettingsAt("Установить Orbot")
        rule.onNodeWithText("Orbot не установлен").assertExists()
        rule.onNodeWithText("Установить Orbot").performClick()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=org.torproject.android", store.dataString)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.torproject.android" })
        rule.onNodeWithText("Готово").performClick()
        openSettingsAt("Включить Tor")
        rule.onNodeWithText("Выключен").assertExists()
        rule.onNodeWithText("Включить Tor").performClick()
        val start = shadowOf(app).broadcastIntents.single { it.action == "org.torproject.android.intent.action.START" }
        assertEquals("org.torproject.android", start.`package`)
        assertEquals(app.packageName, start.getStringExtra("org.torproject.android.intent.extra.PACKAGE_NAME"))
        rule.onNodeWithText("Запускается…").assertExists()

        orbotSays("ON")
        rule.onNodeWithText("Работает").assertExists()
        rule.onNodeWithText("Отключить Tor").performClick()
        rule.onNodeWithText("Выключен").assertExists()
        rule.onNodeWithText("Включить Tor").assertExists()
    }
}
