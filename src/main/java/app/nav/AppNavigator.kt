package app.nav

import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder

class AppNavigator(
    private val navController: NavController
) {

    fun navigateToBeldeRia(
        from: NavBackStackEntry,
        languageCode: String = "NONE",
    ) {
        // With the default code this builds "beldeRia/NONE"; the code is inserted as
        // given, without any escaping.
        val route = "beldeRia/{languageCode}".replace("{languageCode}", languageCode)
        // Navigation happens only when from.shouldNavigate() holds; otherwise the call does
        // nothing.
        if (from.shouldNavigate()) {
            navController.navigate(route) { navigateHomeOrPopUp(from) }
        }
    }

    fun navigateToLogin(from: NavBackStackEntry) {
        if (from.shouldNavigate()) {
            navController.navigate("login") { navigateLoginOrPopUp(from) }
        }
    }

    fun navigateToSomethingWrong(from: NavBackStackEntry) {
        if (from.shouldNavigate()) {
            navController.navigate("somethingWrong") { navigateErrorOrPopUp(from) }
        }
    }

    /**
     * The fallback pop target for this route is "loading", not "srsHome".
     */
    fun navigateToSrsHome(from: NavBackStackEntry) {
        if (from.shouldNavigate()) {
            navController.navigate("srsHome") { navigateLoadingOrPopUp(from) }
        }
    }

    /**
     * Pops the back stack up to and including the route of [from] (or "srsHome" if it has none)
     * and launches the new screen as single top.
     */
    private fun NavOptionsBuilder.navigateHomeOrPopUp(from: NavBackStackEntry) {
        // Popping inclusively removes the [from] entry too, so Back does not return to it; a
        // route-less entry falls back to "srsHome".
        popUpTo(from.destination.route ?: "srsHome") { popUpInclusiveHome() }
        // If the target screen is already on top, no second copy is pushed.
        launchSingleTop = true
    }

    private fun PopUpToBuilder.popUpInclusiveHome() {
        inclusive = true
    }

    /**
     * Pops the back stack up to and including the route of [from] (or "srsHome" if it has none)
     * and launches the new screen as single top.
     */
    private fun NavOptionsBuilder.navigateLoginOrPopUp(from: NavBackStackEntry) {
        popUpTo(from.destination.route ?: "srsHome") { popUpInclusiveLogin() }
        launchSingleTop = true
    }

    private fun PopUpToBuilder.popUpInclusiveLogin() {
        inclusive = true
    }

    /**
     * Pops the back stack up to and including the route of [from] (or "somethingWrong" if it has none)
     * and launches the new screen as single top.
     */
    private fun NavOptionsBuilder.navigateErrorOrPopUp(from: NavBackStackEntry) {
        // Falls back to the error route itself when [from] has no route.
        popUpTo(from.destination.route ?: "somethingWrong") { popUpInclusiveError() }
        launchSingleTop = true
    }

    private fun PopUpToBuilder.popUpInclusiveError() {
        inclusive = true
    }

    /**
     * Pops the back stack up to and including the route of [from] (or "loading" if it has none)
     * and launches the new screen as single top.
     */
    private fun NavOptionsBuilder.navigateLoadingOrPopUp(from: NavBackStackEntry) {
        popUpTo(from.destination.route ?: "loading") { popUpInclusiveLoading() }
        launchSingleTop = true
    }

    private fun PopUpToBuilder.popUpInclusiveLoading() {
        inclusive = true
    }

}

/**
 * Only the screen on top (resumed) may navigate, so a second tap or a callback of a screen that is
 * already leaving does not navigate twice.
 */
private fun NavBackStackEntry.shouldNavigate(): Boolean =
    lifecycle.currentState == androidx.lifecycle.Lifecycle.State.RESUMED
