/*
 * Builds the app's Material 3 theme: AppTheme chooses a color scheme, pairs it with typography
 * converted through a density and with ShapeTokens shapes, and wraps content in MaterialTheme. The
 * fixed light and dark schemes map Material roles onto LightColorTokens and DarkColorTokens, and
 * the dark one borrows several light tokens. The gradient helpers read the active scheme from
 * MaterialTheme, while the other helpers return tokens directly, some picked by an explicit
 * darkTheme flag.
 */
package app.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density

/**
 * With the default Density(1f), density and font scale are both 1, so each typography value
 * becomes the same number of sp, 12 giving 12.sp.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    density: Density = Density(1f),
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // Dynamic schemes need API 31 (S); below it, dynamicColor is ignored and darkTheme picks a
        // fixed scheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(
                context
            )
        }

        darkTheme -> darkColors
        else -> lightColors
    }

    // Typography is rebuilt from density on each composition of AppTheme.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = typography(density),
        content = content,
        shapes = ShapeTokens.shapes,
    )
}

/**
 * Many roles share a token: onPrimary, primaryContainer, secondaryContainer, surfaceVariant,
 * surfaceTint and inverseOnSurface all use surface, and error uses secondary.
 */
private val lightColors: ColorScheme = lightColorScheme(
    primary = LightColorTokens.primary,
    onPrimary = LightColorTokens.surface,
    primaryContainer = LightColorTokens.surface,
    secondary = LightColorTokens.secondary,
    secondaryContainer = LightColorTokens.surface,
    tertiary = LightColorTokens.background,
    onTertiary = LightColorTokens.onSurface,
    tertiaryContainer = LightColorTokens.tertiaryContainer,
    background = LightColorTokens.background,
    surface = LightColorTokens.surface,
    onSurface = LightColorTokens.onSurface,
    surfaceVariant = LightColorTokens.surface,
    onSurfaceVariant = LightColorTokens.onSurfaceVariant,
    surfaceTint = LightColorTokens.surface,
    inverseOnSurface = LightColorTokens.surface,
    error = LightColorTokens.secondary,
    errorContainer = LightColorTokens.errorContainer,
    outline = LightColorTokens.outline,
    outlineVariant = LightColorTokens.outlineVariant,
    scrim = LightColorTokens.scrim,
)

/**
 * primary, onPrimary, secondary, onSurface, error and scrim come from LightColorTokens; surface
 * and surfaceVariant reuse the dark background.
 */
private val darkColors: ColorScheme = darkColorScheme(
    primary = LightColorTokens.primary,
    onPrimary = LightColorTokens.surface,
    primaryContainer = DarkColorTokens.primaryContainer,
    secondary = LightColorTokens.secondary,
    secondaryContainer = DarkColorTokens.secondaryContainer,
    tertiary = DarkColorTokens.tertiary,
    onTertiary = DarkColorTokens.onTertiary,
    tertiaryContainer = DarkColorTokens.tertiaryContainer,
    background = DarkColorTokens.background,
    surface = DarkColorTokens.background,
    onSurface = LightColorTokens.surface,
    surfaceVariant = DarkColorTokens.background,
    onSurfaceVariant = DarkColorTokens.onSurfaceVariant,
    surfaceTint = DarkColorTokens.tertiary,
    inverseOnSurface = DarkColorTokens.inverseOnSurface,
    error = LightColorTokens.secondary,
    errorContainer = DarkColorTokens.errorContainer,
    outline = DarkColorTokens.outline,
    outlineVariant = DarkColorTokens.outlineVariant,
    scrim = LightColorTokens.scrim,
)

/**
 * The receiver is not read, so this is the light token in every theme.
 */
val ColorScheme.errorContainerLight: Color @Composable get()= LightColorTokens.errorContainer

/**
 * The caller's darkTheme flag, not the active scheme, picks the token; the receiver is not read.
 */
@Composable
fun ColorScheme.youtubeColorOnButton(darkTheme: Boolean): Color =
    if (darkTheme) DarkColorTokens.onTertiary else LightColorTokens.youtubeOnButton

@Composable
fun ColorScheme.youtubeButtons(darkTheme: Boolean): Color =
    if (darkTheme) DarkColorTokens.youtubeButton else LightColorTokens.background

/**
 * Alternative background color.
 */
@Composable
fun alternativeBackground(): Color =
        LightColorTokens.alternativeBackground

/**
 * Gradient brush for disabled brand buttons.
 */
@Composable
fun disabledBrandLinearGradient(): Brush =

    Brush.linearGradient(
    listOf(
        MaterialTheme.colorScheme.outline,
        MaterialTheme.colorScheme.outline,
    )
)

/**
 * Brand primary gradient brush.
 */
@Composable
fun brandPrimaryLinearGradient(): Brush =

    Brush.linearGradient(
        listOf(
            MaterialTheme.colorScheme.primary,
            MaterialTheme.colorScheme.secondary,
        )
)
