package plus.nadezhda.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Нэдежда. Тема приложения.
// Тёмная схема — по умолчанию.

private val DarkColors = darkColorScheme(
    // первичный акцент
    primary          = AppleBlue,
    onPrimary        = AppleLabel,       // текст на primary-кнопке

    secondary        = AppleBlueDim,

    background       = AppleBgBlack,
    onBackground     = AppleLabel,

    surface          = AppleSurface,
    onSurface        = AppleLabel,
    surfaceVariant   = AppleSurface2,
    onSurfaceVariant = AppleLabel2,

    error            = AppleRed,

    outline          = AppleSeparator,
)

// Светлая схема сейчас не используется: NadezhdaTheme всегда берёт DarkColors.
private val LightColors = lightColorScheme(
    primary          = AppleBlue,
    background       = AppleBgBlack,
    surface          = AppleSurface,
    onSurface        = AppleLabel,
)

/**
 * Every composable inside content reads colors and text styles through MaterialTheme, so they
 * follow DarkColors and appleTypography; roles that DarkColors leaves unset keep the
 * darkColorScheme defaults.
 */
@Composable
fun NadezhdaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Because this is fixed to DarkColors, edits to LightColors change nothing on screen.
    val colorScheme = DarkColors
    // Пока только тёмная схема; darkTheme не учитывается.
    MaterialTheme(
        colorScheme = colorScheme,
        typography  = appleTypography,
        content     = content,
    )
}
