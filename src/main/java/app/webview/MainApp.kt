/*
 * Resolves the stored theme mode to a dark or light flag, records the root layout's maximum width
 * in a top-level variable, and renders the navigation graph inside the app theme.
 */
package app.webview

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.Density
import app.auth.ThemeMode
import app.nav.NavGraph
import app.theme.AppTheme
import com.rendalia.android.component.webview.AppWebView

// Maximum width of the root layout constraints, in pixels
var screenWidthPx: Int = 0

@Composable
fun MainApp(
    viewModel: ThemeViewModel,
    onWebViewReady: (AppWebView) -> Unit = {},
    onExit: () -> Unit = {}
) {
    val systemDarkTheme = isSystemInDarkTheme()
    val theme by viewModel.themeState.collectAsState(ThemeMode.AUTOMATIC)
    // LIGHT and DARK force the flag; any other mode, including the initial AUTOMATIC before the
    // flow emits, follows the system setting.
    val darkTheme = when (theme) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        else -> systemDarkTheme
    }

    BoxWithConstraints {
        // This is rewritten on each recomposition of this box, so it tracks the latest
        // constraints; readers see 0 before the first layout.
        screenWidthPx = constraints.maxWidth
        AppTheme(darkTheme, false, Density(1f)) {
            NavGraph(isDarkTheme = darkTheme, onWebViewReady = onWebViewReady, onBack = onExit)
        }
    }
}
