package plus.nadezhda

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.view.captureToBitmapAsync
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, doing the host's part and no more: MainActivity under
 * Robolectric, composed; prints the texts on the screen and saves it to target/screen.png.
 * Run it with the README's start command; the test runs leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val texts = keyIsDefined(SemanticsProperties.Text) or keyIsDefined(SemanticsProperties.EditableText) or
            keyIsDefined(SemanticsProperties.ContentDescription)
        rule.onAllNodes(texts, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val c = node.config
            val shown = c.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
                listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                c.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }.map { "($it)" }
            println(shown.joinToString(" "))
        }
        val shot = rule.runOnUiThread { rule.activity.window.decorView.captureToBitmapAsync() }
        shadowOf(Looper.getMainLooper()).idle()
        File("target/screen.png").outputStream().use { shot.get().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/screen.png")
    }
}
