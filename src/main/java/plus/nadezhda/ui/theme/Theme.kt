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
    primary          = appleBlue,
    onPrimary        = appleLabel,       // текст на primary-кнопке

    secondary        = appleBlueDim,

    background       = appleBgBlack,
    onBackground     = appleLabel,

    surface          = appleSurface,
    onSurface        = appleLabel,
    surfaceVariant   = appleSurface2,
    onSurfaceVariant = appleLabel2,

    error            = appleRed,

    outline          = appleSeparator,
)

// Светлая схема сейчас не используется: NadezhdaTheme всегда берёт DarkColors.
private val LightColors = lightColorScheme(
    primary          = appleBlue,
    background       = appleBgBlack,
    surface          = appleSurface,
    onSurface        = appleLabel,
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
    // Пока только тёмная схема; darkTheme не учитывается.
    MaterialTheme(
        colorScheme = DarkColors,
        typography  = appleTypography,
        content     = content,
    )
}
