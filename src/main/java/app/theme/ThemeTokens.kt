/*
 * Defines the app's fixed theme constants: the light and dark colour palettes and the three
 * rounded corner sizes. Each Color is built from a packed 0xAARRGGBB value. A name that appears in
 * both palette objects holds a separate value in each, so the caller chooses the palette object by
 * theme.
 */
package app.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The light theme's colours (AppTheme's light scheme; several also serve the dark one). */
object LightColorTokens {
    val primary = Color(0xFF6B4EFF)
    val surface = Color(0xFFFFFFFF)
    val secondary = Color(0xFFE5487D)
    val background = Color(0xFFF6F4FB)
    val onSurface = Color(0xFF1C1B1F)
    val tertiaryContainer = Color(0xFFEDE3FF)
    val onSurfaceVariant = Color(0xFF5F5C66)
    val errorContainer = Color(0xFFFFDAD6)
    val outline = Color(0xFFC9C5D0)
    val outlineVariant = Color(0xFFE6E1EC)
    /**
     * Alpha 0x99 makes this black about 60 percent opaque (153 of 255), so content behind the
     * scrim stays faintly visible. Every other colour in these two objects uses alpha 0xFF.
     */
    val scrim = Color(0x99000000)
    val youtubeOnButton = Color(0xFF1C1B1F)
    val alternativeBackground = Color(0xFF2B2344)
}

/** The dark theme's own colours. */
object DarkColorTokens {
    val primaryContainer = Color(0xFF2F2A45)
    val secondaryContainer = Color(0xFF3A2A35)
    val tertiary = Color(0xFF26232E)
    val onTertiary = Color(0xFFFFFFFF)
    val tertiaryContainer = Color(0xFF332D4D)
    val background = Color(0xFF16141C)
    val onSurfaceVariant = Color(0xFFB9B5C2)
    val inverseOnSurface = Color(0xFF1C1B1F)
    val errorContainer = Color(0xFF5C1A1A)
    val outline = Color(0xFF4A4655)
    val outlineVariant = Color(0xFF34313D)
    val youtubeButton = Color(0xFF2F2A45)
}

/** The corner shapes of AppTheme. */
object ShapeTokens {
    /**
     * Only small, medium and large are set here; Material 3's extraSmall and extraLarge keep the
     * library defaults.
     */
    val shapes = Shapes(
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(16.dp),
    )
}
