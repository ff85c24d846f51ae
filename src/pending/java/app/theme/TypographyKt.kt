package app.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

/**
 * Returns the application [Typography], with text sizes converted through [density].
 */
fun typography(density: Density): Typography {
    // The weight picks the file in fontFamily. b() gives text_label for the label styles, d()
    // gives text_body for the body styles, and a() gives text_heading for the headline and title
    // styles. displaySmall uses buttonFontFamily instead. Whole-number values go through i0 and
    // fractional ones through k0. titleLarge and titleMedium hold the same values but are set
    // separately. "ss01" asks the font for stylistic set 1 and "cv11" for character variant 11;
    // each has an effect only if the font file defines it.
    return Typography(
        displaySmall = TextStyle(
            fontSize = density.i0(12),
            fontFamily = buttonFontFamily,
            lineHeight = density.i0(18),
            letterSpacing = density.i0(0),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "cv11",
        ),
        headlineLarge = TextStyle(
            fontSize = density.i0(48),
            fontFamily = fontFamily,
            lineHeight = density.i0(50),
            letterSpacing = density.k0(-1.12f),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "ss01",
        ),
        headlineMedium = TextStyle(
            fontSize = density.i0(32),
            fontFamily = fontFamily,
            lineHeight = density.k0(38.67f),
            letterSpacing = density.k0(-0.8f),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "ss01",
        ),
        headlineSmall = TextStyle(
            fontSize = density.i0(24),
            fontFamily = fontFamily,
            lineHeight = density.i0(29),
            letterSpacing = density.k0(-0.8f),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "ss01",
        ),
        titleLarge = TextStyle(
            fontSize = density.i0(20),
            fontFamily = fontFamily,
            lineHeight = density.i0(22),
            letterSpacing = density.k0(-0.48f),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "ss01",
        ),
        titleMedium = TextStyle(
            fontSize = density.i0(20),
            fontFamily = fontFamily,
            lineHeight = density.i0(22),
            letterSpacing = density.k0(-0.48f),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "ss01",
        ),
        titleSmall = TextStyle(
            fontSize = density.i0(12),
            fontFamily = fontFamily,
            lineHeight = density.i0(18),
            letterSpacing = density.k0(0.32f),
            fontWeight = FontWeight.a(),
            fontFeatureSettings = "ss01",
        ),
        bodyLarge = TextStyle(
            fontSize = density.i0(20),
            fontFamily = fontFamily,
            lineHeight = density.i0(24),
            letterSpacing = density.i0(0),
            fontWeight = FontWeight.d(),
            fontFeatureSettings = "cv11",
        ),
        bodyMedium = TextStyle(
            fontSize = density.i0(16),
            fontFamily = fontFamily,
            lineHeight = density.i0(20),
            letterSpacing = density.i0(0),
            fontWeight = FontWeight.d(),
            fontFeatureSettings = "cv11",
        ),
        bodySmall = TextStyle(
            fontSize = density.i0(14),
            fontFamily = fontFamily,
            lineHeight = density.i0(20),
            letterSpacing = density.i0(0),
            fontWeight = FontWeight.d(),
            fontFeatureSettings = "cv11",
        ),
        labelLarge = TextStyle(
            fontSize = density.i0(20),
            fontFamily = fontFamily,
            lineHeight = density.i0(24),
            letterSpacing = density.i0(0),
            fontWeight = FontWeight.b(),
            fontFeatureSettings = "cv11",
        ),
        labelMedium = TextStyle(
            fontSize = density.i0(16),
            fontFamily = fontFamily,
            lineHeight = density.i0(20),
            letterSpacing = density.k0(0.48f),
            fontWeight = FontWeight.b(),
            fontFeatureSettings = "cv11",
        ),
        labelSmall = TextStyle(
            fontSize = density.i0(14),
            fontFamily = fontFamily,
            lineHeight = density.i0(20),
            letterSpacing = density.i0(0),
            fontWeight = FontWeight.b(),
            fontFeatureSettings = "cv11",
        ),
    )
}

/**
 * Font family used by most text styles, one font per weight.
 */
private val fontFamily: FontFamily = FontFamily(
    Font(R.font.text_label, FontWeight.b()),
    Font(R.font.text_body, FontWeight.d()),
    Font(R.font.text_heading, FontWeight.a()),
)

/**
 * Button compatible typeface
 */
private val buttonFontFamily: FontFamily = FontFamily(Font(R.font.text_button, FontWeight.a()))

/**
 * Uses plain sp rather than the density passed to typography, so this style does not follow
 * AppTheme's density. Sizes match labelMedium (16/20/0.48), but with the button font and ss01.
 */
@Composable
fun primaryButtonTextStyle(): TextStyle {
    // buttonFontFamily holds one font at FontWeight.a(), so any other weight would be matched to
    // that font and possibly synthesized.
    return TextStyle(
        lineHeight = 20.sp,
        fontSize = 16.sp,
        fontFamily = buttonFontFamily,
        fontWeight = FontWeight.a(),
        letterSpacing = 0.48f.sp,
        fontFeatureSettings = "ss01",
    )
}
