package app.theme

import androidx.compose.material3.Typography
import app.R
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
    // The weight picks the file in fontFamily. Medium gives text_label for the label styles, Normal
    // gives text_body for the body styles, and Bold gives text_heading for the headline and title
    // styles. displaySmall uses buttonFontFamily instead. Whole-number and fractional values both
    // go through the density's toSp. titleLarge and titleMedium hold the same values but are set
    // separately. "ss01" asks the font for stylistic set 1 and "cv11" for character variant 11;
    // each has an effect only if the font file defines it.
    return Typography(
        displaySmall = TextStyle(
            fontSize = with(density) { 12.toSp() },
            fontFamily = buttonFontFamily,
            lineHeight = with(density) { 18.toSp() },
            letterSpacing = with(density) { 0.toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "cv11",
        ),
        headlineLarge = TextStyle(
            fontSize = with(density) { 48.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 50.toSp() },
            letterSpacing = with(density) { (-1.12f).toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "ss01",
        ),
        headlineMedium = TextStyle(
            fontSize = with(density) { 32.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 38.67f.toSp() },
            letterSpacing = with(density) { (-0.8f).toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "ss01",
        ),
        headlineSmall = TextStyle(
            fontSize = with(density) { 24.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 29.toSp() },
            letterSpacing = with(density) { (-0.8f).toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "ss01",
        ),
        titleLarge = TextStyle(
            fontSize = with(density) { 20.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 22.toSp() },
            letterSpacing = with(density) { (-0.48f).toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "ss01",
        ),
        titleMedium = TextStyle(
            fontSize = with(density) { 20.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 22.toSp() },
            letterSpacing = with(density) { (-0.48f).toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "ss01",
        ),
        titleSmall = TextStyle(
            fontSize = with(density) { 12.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 18.toSp() },
            letterSpacing = with(density) { 0.32f.toSp() },
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "ss01",
        ),
        bodyLarge = TextStyle(
            fontSize = with(density) { 20.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 24.toSp() },
            letterSpacing = with(density) { 0.toSp() },
            fontWeight = FontWeight.Normal,
            fontFeatureSettings = "cv11",
        ),
        bodyMedium = TextStyle(
            fontSize = with(density) { 16.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 20.toSp() },
            letterSpacing = with(density) { 0.toSp() },
            fontWeight = FontWeight.Normal,
            fontFeatureSettings = "cv11",
        ),
        bodySmall = TextStyle(
            fontSize = with(density) { 14.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 20.toSp() },
            letterSpacing = with(density) { 0.toSp() },
            fontWeight = FontWeight.Normal,
            fontFeatureSettings = "cv11",
        ),
        labelLarge = TextStyle(
            fontSize = with(density) { 20.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 24.toSp() },
            letterSpacing = with(density) { 0.toSp() },
            fontWeight = FontWeight.Medium,
            fontFeatureSettings = "cv11",
        ),
        labelMedium = TextStyle(
            fontSize = with(density) { 16.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 20.toSp() },
            letterSpacing = with(density) { 0.48f.toSp() },
            fontWeight = FontWeight.Medium,
            fontFeatureSettings = "cv11",
        ),
        labelSmall = TextStyle(
            fontSize = with(density) { 14.toSp() },
            fontFamily = fontFamily,
            lineHeight = with(density) { 20.toSp() },
            letterSpacing = with(density) { 0.toSp() },
            fontWeight = FontWeight.Medium,
            fontFeatureSettings = "cv11",
        ),
    )
}

/**
 * Font family used by most text styles, one font per weight.
 */
private val fontFamily: FontFamily = FontFamily(
    Font(R.font.text_label, FontWeight.Medium),
    Font(R.font.text_body, FontWeight.Normal),
    Font(R.font.text_heading, FontWeight.Bold),
)

/**
 * Button compatible typeface
 */
private val buttonFontFamily: FontFamily = FontFamily(Font(R.font.text_button, FontWeight.Bold))

/**
 * Uses plain sp rather than the density passed to typography, so this style does not follow
 * AppTheme's density. Sizes match labelMedium (16/20/0.48), but with the button font and ss01.
 */
@Composable
fun primaryButtonTextStyle(): TextStyle {
    // buttonFontFamily holds one font at FontWeight.Bold, so any other weight would be matched to
    // that font and possibly synthesized.
    return TextStyle(
        lineHeight = 20.sp,
        fontSize = 16.sp,
        fontFamily = buttonFontFamily,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.48f.sp,
        fontFeatureSettings = "ss01",
    )
}
