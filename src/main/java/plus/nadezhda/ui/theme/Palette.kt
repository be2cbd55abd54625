package plus.nadezhda.ui.theme

import androidx.compose.ui.graphics.Color

// The screens' spelling of the colours of Color.kt (a file of its own, as the JVM getters of
// AppleLabel and appleLabel would clash).
val appleLabel = AppleLabel
val appleLabel2 = AppleLabel2
val appleSurface = AppleSurface
val appleSurface2 = AppleSurface2
val appleRed = AppleRed
val appleGreen = Color(0xFF30D158)
