package plus.nadezhda.ui.theme

import androidx.compose.ui.graphics.Color

val AppleBlue = Color(0xFF0A84FF)
val AppleBlueDim = Color(0xFF0A5FB8)
val AppleBgBlack = Color(0xFF000000)
val AppleSurface = Color(0xFF1C1C1E)
val AppleSurface2 = Color(0xFF2C2C2E)
val AppleLabel = Color(0xFFFFFFFF)
val AppleLabel2 = Color(0xFF98989F)
val AppleRed = Color(0xFFFF453A)
val AppleSeparator = Color(0xFF38383A)
