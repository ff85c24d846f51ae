/*
 * Shows a top-anchored dialog holding an optional announcement block above a language picker, plus
 * a reusable navigation row. The picker's expanded state belongs to the caller: `LanguageContent`
 * only reads `isExpanded` and asks for a change through `onLanguageExpandedToggle`, while choosing
 * a language reports it and then asks for a collapse. The announcement keeps its own remembered
 * expanded flag and, when open, renders its body from HTML, keeping links and bold or italic runs.
 * Links open through a view intent when tapped. Both expandable blocks cross-fade and resize in
 * two stages over 300 ms.
 */
package app.srs.home

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.style.StyleSpan
import android.text.style.URLSpan
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.text.HtmlCompat
import app.R
import app.auth.ThemeMode
import app.component.GradientButton
import app.dialog.AnimatedTransitionDialog
import app.theme.brandPrimaryLinearGradient
import app.user.Language

/**
 * One row of the expanded language list, with the flag and name on the left and a word-count chip
 * on the right. The row passes its own `language` back through `onLanguageSelected` when clicked.
 * When selected, the container is fully opaque `onSurface`, and the name and chip use the brand
 * gradient. Otherwise both use `onSurface` at 19% alpha.
 */
@Composable
private fun LanguageButton(
    language: Language,
    count: Int,
    modifier: Modifier = Modifier,
    textColor: Color = LocalContentColor.current,
    isSelected: Boolean = false,
    onLanguageSelected: (Language) -> Unit
) {
    Button(
        onClick = { onLanguageSelected(language) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isSelected) 1.0f else 0.19f)
        ),
        contentPadding = PaddingValues(horizontal = 16.dp)
    ) {
        Row(
            modifier = modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = modifier.height(56.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = mapToPainterResource(language),
                    contentDescription = language.code,
                    modifier = modifier,
                    tint = Color.Unspecified
                )
                Spacer(modifier = modifier.width(16.dp))
                // When selected, the name is drawn with the gradient brush set in the style
                // instead of a flat `textColor`.
                Text(
                    text = language.name,
                    color = if (isSelected) Color.Unspecified else textColor,
                    style = MaterialTheme.typography.titleMedium.copy(
                        brush = if (isSelected) brandPrimaryLinearGradient() else null
                    )
                )
            }
            val chipBrush = if (isSelected) {
                brandPrimaryLinearGradient()
            } else {
                SolidColor(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.19f))
            }
            // The count is formatted with grouping separators in the default locale, so 12345
            // becomes "12,345" in an English locale before it is inserted into the `word_count`
            // string.
            Text(
                text = stringResource(R.string.word_count, "%,d".format(count)),
                modifier = modifier
                    .background(chipBrush, RoundedCornerShape(16.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Rounded container that swaps between a collapsed summary (flag of `targetLanguage` and
 * `navTopCount`) and the full list from `allWordList`, keyed on `isExpanded`. It never changes
 * that flag itself; every change goes through `onLanguageExpandedToggle`, so the caller must flip
 * `isExpanded` for the view to move.
 */
@Composable
fun LanguageContent(
    allWordList: Map<Language, Int>,
    targetLanguage: Language,
    navTopCount: Int,
    onSelectedLanguage: (Language) -> Unit,
    onLanguageExpandedToggle: () -> Unit,
    isExpanded: Boolean = false
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.19f),
                RoundedCornerShape(32.dp)
            )
    ) {
        AnimatedContent(
            targetState = isExpanded,
            transitionSpec = { languageTransitionSpec() },
            label = "AnimatedDialog"
        ) { state ->
            if (state) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One button per map entry, in the map's iteration order. An empty map leaves
                    // only the padded empty column.
                    for ((lang, count) in allWordList) {
                        val textColor = MaterialTheme.colorScheme.onSurface
                        // Selection is matched by language code, so any entry whose code equals
                        // the target's is highlighted.
                        val isSelected = lang.code == targetLanguage.code
                        LanguageButton(
                            language = lang,
                            count = count,
                            textColor = textColor,
                            isSelected = isSelected
                        ) { selectedLang ->
                            onSelectedLanguage(selectedLang)
                            // Reports the selection first, then collapses the list, so the caller
                            // sees the new language before the toggle.
                            onLanguageExpandedToggle()
                        }
                    }
                }
            } else {
                // In the collapsed view the whole area is one tap target. Clipping before
                // `clickable` keeps the touch ripple inside the 32 dp rounded shape.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(32.dp))
                        .clickable { onLanguageExpandedToggle() },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(32.dp))
                    Column(
                        modifier = Modifier
                            .size(80.dp)
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.19f), CircleShape),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The 64 dp flag sits centred in an 80 dp tinted circle. It is decorative,
                        // so it has no content description.
                        Icon(
                            painter = mapToPainterResource(targetLanguage),
                            contentDescription = null,
                            modifier = Modifier.size(64.dp),
                            tint = Color.Unspecified
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Column(
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.19f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The collapsed chip shows `navTopCount` as passed in, not a value looked
                        // up from `allWordList`.
                        Text(
                            text = stringResource(R.string.word_count, "%,d".format(navTopCount)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
        }
    }
}

// Cross-fade, resizing width first when expanding and height first when collapsing.
private fun AnimatedContentTransitionScope<Boolean>.languageTransitionSpec(): ContentTransform =
    (fadeIn(animationSpec = tween(durationMillis = 150, delayMillis = 150)) togetherWith
        fadeOut(animationSpec = tween(durationMillis = 150)))
        .using(
            SizeTransform { initialSize, targetSize ->
                if (targetState) {
                    keyframes {
                        // Expanding from 320x180 to 360x600: by 150 ms the box is 360x180, and
                        // from 150 to 300 ms the height grows to 600. The new content fades in
                        // only after the 150 ms delay, once the old content has faded out.
                        IntSize(targetSize.width, initialSize.height) at 150
                        durationMillis = 300
                    }
                } else {
                    keyframes {
                        // Collapsing from 360x600 to 320x180: by 150 ms the box is 360x180, and
                        // the width then narrows to 320 by 300 ms.
                        IntSize(initialSize.width, targetSize.height) at 150
                        durationMillis = 300
                    }
                }
            }
        )

/**
 * Generic navigation button with an icon, a one-line label and optional trailing content. When
 * selected, the container turns opaque `onSurface` and both the icon and the label are painted
 * with the brand gradient. Otherwise both are tinted `onSurface` on a 19%-alpha container.
 */
@Composable
internal fun NavButton(
    modifier: Modifier = Modifier,
    icon: Painter,
    contentDescription: String,
    isSelected: Boolean = false,
    onClick: () -> Unit,
    extraContent: (@Composable () -> Unit)? = null
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = if (isSelected) 1.0f else 0.19f)
        ),
        contentPadding = PaddingValues(horizontal = 24.dp)
    ) {
        // A single brush instance is shared by the icon overlay and the label, so both show the
        // same gradient.
        val brush = brandPrimaryLinearGradient()
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.fillMaxHeight(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An alpha just under 1 forces the graphics layer to render offscreen. The later
                // blend then sees only this icon as its destination, not whatever is drawn behind
                // the button.
                val iconModifier = if (isSelected) {
                    // Paint the gradient only over the icon's own pixels.
                    Modifier
                        .graphicsLayer(alpha = 0.99f)
                        .drawWithCache {
                            onDrawWithContent {
                                drawContent()
                                // The rectangle is drawn after `drawContent()`, so the icon is the
                                // destination. `SrcAtop` keeps the destination's alpha: the
                                // gradient shows where the icon is opaque and stays invisible
                                // elsewhere.
                                drawRect(brush, blendMode = BlendMode.SrcAtop)
                            }
                        }
                } else {
                    Modifier
                }
                // When selected, the painter is drawn untinted, and its own alpha then serves as
                // the mask for the gradient overlay.
                Icon(
                    painter = icon,
                    contentDescription = null,
                    modifier = iconModifier,
                    tint = if (isSelected) Color.Unspecified else MaterialTheme.colorScheme.onSurface
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = contentDescription,
                    color = if (isSelected) Color.Unspecified else MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(brush = if (isSelected) brush else null)
                )
            }
            // Trailing content, when given, is pushed to the far end by `SpaceBetween`, with at
            // least 16 dp of spacing.
            if (extraContent != null) {
                Spacer(modifier = Modifier.width(16.dp))
                extraContent()
            }
        }
    }
}

/**
 * Dialog anchored to the top centre whose card sits below the status bar, offset 8 dp and padded
 * 16 dp. Dismissal is handed to `AnimatedTransitionDialog` through `onDismissRequest`. The card
 * stacks the announcement, when shown, above the language picker.
 */
@Composable
fun SideNav(
    targetLanguage: Language,
    navTopCount: Int,
    allWordList: Map<Language, Int>,
    darkModePreference: ThemeMode,
    downloadStatus: DownloadStatus,
    onClickedNavButton: (MenuAction) -> Unit,
    onSelectedLanguage: (Language) -> Unit,
    onLanguageExpandedToggle: () -> Unit,
    onSelectImage: (ImageRequest) -> Unit,
    onCaptureImage: (Uri) -> Unit,
    onDismissRequest: () -> Unit,
    isExpanded: Boolean = false,
    selectedOption: StudyMode,
    alertShown: Boolean,
    alertTitle: String,
    alertText: String,
) {
    val context = LocalContext.current
    AnimatedTransitionDialog(onDismissRequest, Alignment.TopCenter) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = 8.dp)
                .statusBarsPadding()
                .padding(16.dp)
                .zIndex(10f),
            shape = RoundedCornerShape(40.dp),
            elevation = CardDefaults.cardElevation()
        ) {
            // Card content is laid out as a column, so the announcement appears above the language
            // block only when `alertShown` is true.
            if (alertShown) {
                AlertContent(alertTitle, alertText, context)
            }
            LanguageContent(
                allWordList,
                targetLanguage,
                navTopCount,
                onSelectedLanguage,
                onLanguageExpandedToggle,
                isExpanded
            )
        }
    }
}

/**
 * Announcement block that collapses to an icon, a title clipped to two lines and a toggle button.
 * When expanded, it shows the full title and the HTML body. The expanded flag is remembered
 * locally and starts false, so it survives recomposition but resets once this block leaves the
 * composition.
 */
@Composable
fun AlertContent(
    alertTitle: String,
    alertText: String,
    context: Context
) {
    var alertShown by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(32.dp))
    ) {
        // The content lambda lays out from `state`, the value currently being animated, so the
        // outgoing and incoming layouts can differ while the fade runs.
        AnimatedContent(
            targetState = alertShown,
            transitionSpec = { alertTransitionSpec() }
        ) { state ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_stat_ic_announcement),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp, 28.dp),
                        tint = Color.White
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = alertTitle,
                        color = Color.White,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (state) {
                            Int.MAX_VALUE
                        } else {
                            2
                        },
                        style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp)
                    )
                }
                // The HTML body exists only in the expanded layout. It is indented 36 dp so it
                // lines up with the title after the 24 dp icon and 12 dp spacer.
                if (state) {
                    HtmlText(
                        html = alertText,
                        context = context,
                        textColor = Color.White,
                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp),
                        modifier = Modifier.padding(start = 36.dp)
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The label reads the remembered flag, so it shows "show less" while the block is
                // expanded.
                val buttonText = stringResource(if (alertShown) R.string.show_less else R.string.show_more)
                GradientButton(
                    modifier = Modifier.padding(start = 36.dp),
                    onClick = { alertShown = !alertShown },
                    text = buttonText
                )
            }
        }
    }
}

/**
 * Same two-stage timing as the language picker: width first when expanding, height first when
 * collapsing, each stage 150 ms. Old content fades out in the first stage and new content fades in
 * during the second.
 */
private fun AnimatedContentTransitionScope<Boolean>.alertTransitionSpec(): ContentTransform =
    (fadeIn(animationSpec = tween(durationMillis = 150, delayMillis = 150)) togetherWith
        fadeOut(animationSpec = tween(durationMillis = 150)))
        .using(
            SizeTransform { initialSize, targetSize ->
                if (targetState) {
                    keyframes {
                        IntSize(targetSize.width, initialSize.height) at 150
                        durationMillis = 300
                    }
                } else {
                    keyframes {
                        IntSize(initialSize.width, targetSize.height) at 150
                        durationMillis = 300
                    }
                }
            }
        )

/**
 * Parses the HTML with legacy mode, copies its plain text into an `AnnotatedString`, then
 * reapplies link and bold or italic spans at the same offsets. A tap is resolved to a character
 * offset, which `openUrl` uses to find a link.
 */
@Composable
fun HtmlText(
    html: String,
    context: Context,
    textColor: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // Parsing is remembered per `html` value and reruns only when the string changes. The
    // annotated string is rebuilt on every recomposition.
    val spanned = remember(html) { HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) }
    val annotatedString = buildAnnotatedString {
        // The plain text has the same character positions as the parsed spans, so span starts and
        // ends index it directly.
        append(spanned.toString())
        // Each link gets a blue underline and a "URL" annotation carrying its target, which is
        // what `openUrl` looks up.
        spanned.getSpans(0, spanned.length, URLSpan::class.java).forEach { span ->
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            addStyle(
                SpanStyle(color = Color.Blue, textDecoration = TextDecoration.Underline),
                start,
                end
            )
            addStringAnnotation(
                tag = "URL",
                annotation = span.url,
                start = start,
                end = end
            )
        }
        // Only bold, italic and bold-italic styles are mapped. Any other style value matches no
        // branch and adds nothing.
        spanned.getSpans(0, spanned.length, StyleSpan::class.java).forEach { span ->
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            when (span.style) {
                Typeface.BOLD -> addStyle(
                    SpanStyle(fontWeight = FontWeight.Bold),
                    start,
                    end
                )
                Typeface.ITALIC -> addStyle(
                    SpanStyle(fontStyle = FontStyle.Italic),
                    start,
                    end
                )
                Typeface.BOLD_ITALIC -> addStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                        fontStyle = FontStyle.Italic
                    ), start, end
                )
            }
        }
    }
    // The reported offset is the index of the tapped character in `annotatedString`.
    ClickableText(
        text = annotatedString,
        modifier = modifier,
        style = style.copy(color = textColor),
        onClick = { offset -> openUrl(annotatedString, context, offset) }
    )
}

/**
 * Takes the first "URL" annotation covering the tapped offset and opens it with an `ACTION_VIEW`
 * intent. A tap outside any link finds no annotation and does nothing.
 */
private fun openUrl(annotatedString: AnnotatedString,
                    context: Context,
                    offset: Int
) { annotatedString.getStringAnnotations("URL", offset, offset).firstOrNull()
    ?.let { annotation ->
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No installed app handles this link, so the tap does nothing.
        }
    }
}
