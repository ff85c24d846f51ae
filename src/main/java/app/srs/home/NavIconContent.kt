/*
 * Renders the string resource whose id is given at construction as medium label text in the
 * on-surface color; invoke just delegates to the private drawing function.
 */
package app.srs.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

class NavIconContent(private val icon: Int) {
    @Composable
    private fun drawIcon() {
        val myStyle = MaterialTheme.typography.labelMedium
        val iconString = stringResource(icon)
        Text(iconString, style = myStyle, color = MaterialTheme.colorScheme.onSurface)
    }

    @Composable
    fun invoke() {
        drawIcon()
    }
}
