/*
 * Draws a navigation status label for a download state, painted with a gradient brush when the
 * menu action is MEMORY and with the on-surface color otherwise. invoke delegates to drawStatus,
 * which picks the tint and brush once and then branches on downloadStatus: disabled emits nothing,
 * complete shows an icon and text in a row, and the other states show text only. The icon takes
 * the brush by drawing it over its own pixels through drawWithCache, drawCached and drawContent.
 */
package app.srs.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.unit.dp
import app.resources.R
import app.theme.brandPrimaryLinearGradient as memoryBrush

class NavStatusIndicator(
    private val menuAction: MenuAction,
    private val downloadStatus: DownloadStatus
) {

    /**
     * Returns the draw result that drawWithCache keeps and replays on each frame until the size or
     * a state read in the cache block changes.
     */
    private fun drawCached(brush: Brush, cacheScope: CacheDrawScope) = cacheScope.onDrawWithContent {
        drawContent(brush, this)
    }

    private fun drawContent(brush: Brush, scope: ContentDrawScope) {
        // Content must come first: SrcAtop paints the brush only where pixels already exist, so
        // the rectangle takes the icon's shape and alpha instead of filling the whole bounds.
        scope.drawContent()
        scope.drawRect(brush, blendMode = BlendMode.SrcAtop)
    }

    @OptIn(ExperimentalTextApi::class)
    @Composable
    private fun drawStatus() {
        // Unspecified lets Text fall back to the style's brush so the gradient shows; a concrete
        // color would take over the text's foreground.
        val tint = if (menuAction == MenuAction.MEMORY) {
            Color.Unspecified
        } else {
            MaterialTheme.colorScheme.onSurface
        }

        // For other actions a SolidColor of the same on-surface color keeps the icon overlay and
        // the text matching.
        val brush = if (menuAction == MenuAction.MEMORY) {
            memoryBrush()
        } else {
            SolidColor(MaterialTheme.colorScheme.onSurface)
        }

        val style1 = MaterialTheme.typography.labelMedium.copy(brush = brush)

        when (downloadStatus) {
            DownloadStatus.DOWNLOAD_DISABLE -> {
                // Nothing is emitted, so the indicator takes up no space.
                Unit
            }
            DownloadStatus.NO_INTERNET_CONNECTION -> {
                Text(
                    stringResource(R.string.download_in_progress),
                    style = style1,
                    color = tint
                )
            }
            DownloadStatus.DOWNLOAD_COMPLETE -> {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_download_complete),
                        contentDescription = null,
                        // Offscreen layer so the brush is blended only with the icon's own pixels
                        modifier = Modifier.graphicsLayer(alpha = 0.99f).drawWithCache { drawCached(brush, this) }
                    )
                    Spacer(modifier = Modifier.width(2.dp))
                    Text(
                        stringResource(R.string.download_complete),
                        style = style1,
                        color = tint
                    )
                }
            }
            DownloadStatus.DOWNLOADING -> {
                Text(
                    stringResource(R.string.download_in_progress),
                    style = style1,
                    color = tint
                )
            }
        }
    }

    @Composable
    fun invoke() {
        drawStatus()
    }
}
