/*
 * Watches the startup view model's state and calls the navigation callback for each true flag,
 * logging at Info level for login, language installer and home. A remembered finished flag stops
 * later states from navigating again, and the splash helper runs on every recomposition.
 */
package app.loading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.core.logger
import app.dialog.showFakeSplash2
import co.touchlab.kermit.Severity
import org.koin.androidx.compose.koinViewModel

@Composable
internal fun LoadingScreen(
    viewModel: StartupViewModel = koinViewModel(),
    navigateToLogin: () -> Unit,
    navigateToHome: () -> Unit,
    navigateToBeldeRia: () -> Unit,
    navigateToSomethingWrong: () -> Unit,
) {
    // Starts from an all-false state, so nothing navigates until the view model emits.
    val loadingState = viewModel.state.collectAsStateWithLifecycle(LoadingUiState())

    var finished by remember { mutableStateOf(false) }

    showFakeSplash2()

    // Keyed on the state value, so the effect restarts on each new emission.
    LaunchedEffect(loadingState.value) {
        if (finished) {
            return@LaunchedEffect
        }

        // The checks aren't exclusive: if one state has several flags true, every matching
        // callback runs, in this order.
        if (loadingState.value.goToLogin) {
            val log = logger
            val tag = log.tag
            // The message is only processed when Info meets the configured minimum severity.
            if (log.config.minSeverity <= Severity.Info) {
                log.processLog(Severity.Info, tag, null, "Loading finished, going to login")
            }
            navigateToLogin()
            finished = true
        }

        if (loadingState.value.goToBeldeRia) {
            val log = logger
            val tag = log.tag
            if (log.config.minSeverity <= Severity.Info) {
                log.processLog(Severity.Info, tag, null, "Loading finished, going to language installer")
            }
            navigateToBeldeRia()
            finished = true
        }

        if (loadingState.value.goToHome) {
            val log = logger
            val tag = log.tag
            if (log.config.minSeverity <= Severity.Info) {
                log.processLog(Severity.Info, tag, null, "Loading finished, going to home")
            }
            navigateToHome()
            finished = true
        }

        if (loadingState.value.goToSomethingWrong) {
            navigateToSomethingWrong()
            finished = true
        }
    }

}
