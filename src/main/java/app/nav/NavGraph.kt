/*
 * Builds the app's Compose navigation host, with one route per screen. Each screen's navigation
 * callbacks are forwarded to an AppNavigator bound to the same controller. The current route
 * decides whether system bar colors are applied. A listener added once on the controller logs and
 * tracks each route change.
 */
package app.nav

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.rendalia.android.component.webview.AppWebView
import app.core.AppLogger
import app.core.logger
import app.dialog.SystemUiColor
import app.belderia.BeldeRiaScreen
import app.loading.LoadingScreen
import app.srs.home.SrsHomeScreen
import app.ui.somethingwrong.SomethingWrongScreen
import login.LoginScreen

@Composable
fun NavGraph(
    modifier: Modifier = Modifier,
    isDarkTheme: Boolean = false,
    navController: NavHostController = rememberNavController(),
    startDestination: String = "loading",
    navigator: AppNavigator = remember(navController) { AppNavigator(navController) },
    onWebViewReady: (AppWebView) -> Unit = {},
    onBack: () -> Unit = {},
) {
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to startDestination, so the first
    // frame is treated as "loading" by default.
    val currentScreen = backStackEntry?.destination?.route ?: startDestination

    // Only the "srsHome" route skips SystemUiColor; every other route applies it with the current
    // theme.
    if (currentScreen != "srsHome") {
        SystemUiColor(isDarkTheme)
    }

    // Keyed on Unit, so the listener is added only once per composition lifetime. The closure
    // keeps the last route it saw, so it does not depend on any composition's currentScreen.
    LaunchedEffect(key1 = Unit) {
        // The listener captures previousRoute, so the value persists from one destination change
        // to the next.
        var previousRoute: String? = null
        navController.addOnDestinationChangedListener { _, destination, arguments ->
            var params = ""
            // destination.route is the route pattern, not the filled-in path. Moving between two
            // "beldeRia/{languageCode}" entries with different codes is therefore neither logged
            // nor tracked.
            if (destination.route != previousRoute) {
                // Each argument becomes "key=value" and the pairs are joined by commas. A key
                // whose value is missing or not a String gets an empty value, e.g.
                // "languageCode=de".
                params =
                    arguments?.keySet()?.joinToString(",") { key -> "$key=${arguments?.getString(key) ?: ""}" }
                        ?: ""
                logger().i { "Change screen, current=$previousRoute, destination=${destination.route}, params=${params}" }
                previousRoute = destination.route
                // A destination with no route is tracked as "Unknown".
                AppLogger.trackScreen(destination.route ?: "Unknown")
            }
        }
    }

    // The theme background sits behind every screen. LoginScreen also receives this same modifier,
    // so its settings apply there a second time.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
    ) {
        composable("loading") {
            LoadingScreen(
                navigateToLogin = { navigator.navigateToLogin(it) },
                navigateToHome = { navigator.navigateToSrsHome(it) },
                navigateToBeldeRia = { navigator.navigateToBeldeRia(it) },
                navigateToSomethingWrong = { navigator.navigateToSomethingWrong(it) },
            )
        }
        composable("login") {
            LoginScreen(
                isDarkTheme = isDarkTheme,
                modifier = modifier,
                navigateToLoggedInView = { navigator.navigateToSrsHome(it) },
                navigateToWeb = { navigator.navigateToBeldeRia(it) },
            )
        }
        // The srsHome callbacks pass this screen's own back stack entry to the navigator. The
        // loading and somethingWrong screens pass whatever value they supply.
        composable("srsHome") { navBackStackEntry ->
            SrsHomeScreen(
                isDarkTheme = isDarkTheme,
                onWebViewReady = onWebViewReady,
                onTokenExpired = { navigator.navigateToSomethingWrong(navBackStackEntry) },
                onNavigateToBeldeRia = { languageCode -> navigator.navigateToBeldeRia(navBackStackEntry, languageCode) },
                onLogout = { navigator.navigateToLogin(navBackStackEntry) },
                onBack = onBack,
            )
        }
        // requireNotNull throws if the languageCode argument is missing. "NONE" maps to null, so
        // "beldeRia/NONE" gives BeldeRiaScreen no language, while "beldeRia/de" gives it "de".
        composable("beldeRia/{languageCode}") { navBackStackEntry ->
            val rawLanguageCode = requireNotNull(navBackStackEntry.arguments?.getString("languageCode"))
            // "NONE" is the placeholder route argument for "no language selected"
            val languageCode = if (rawLanguageCode == "NONE") {
                null
            } else {
                rawLanguageCode
            }

            BeldeRiaScreen(
                isDarkTheme = isDarkTheme,
                language = languageCode,
                navigateToHome = { navigator.navigateToSrsHome(navBackStackEntry) },
            )
        }
        // Offers a way to both login and home, each with the value the screen supplies.
        composable("somethingWrong") {
            SomethingWrongScreen(
                navigateToLogin = { navigator.navigateToLogin(it) },
                navigateToHome = { navigator.navigateToSrsHome(it) },
            )
        }
    }
}
