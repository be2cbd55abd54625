/*
 * Fixed theme colours; the tab list, for one, draws the active row on appleSurface2 and the others
 * on appleSurface.
 */
package plus.nadezhda.ui.theme

import androidx.compose.ui.graphics.Color

val appleBlue = Color(0xFF0A84FF)
val appleBlueDim = Color(0xFF0A5FB8)
val appleBgBlack = Color(0xFF000000)
val appleSurface = Color(0xFF1C1C1E)
val appleSurface2 = Color(0xFF2C2C2E)
val appleLabel = Color(0xFFFFFFFF)
val appleLabel2 = Color(0xFF98989F)
val appleRed = Color(0xFFFF453A)
val appleSeparator = Color(0xFF38383A)
val appleGreen = Color(0xFF30D158)
