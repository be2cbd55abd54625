/*
 * Material 3's default typography, with no style overridden.
 */
package plus.nadezhda.ui.theme

import androidx.compose.material3.Typography

val appleTypography = Typography()
