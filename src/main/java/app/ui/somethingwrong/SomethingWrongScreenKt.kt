/*
 * Renders an error screen with a retry button and moves on to login or home once the view model
 * reports an outcome. The first overload reads the view model's `uiState` and passes its three
 * flags and a `refresh` callback to the second, stateless overload. That overload draws a
 * background image, a title, a message and a loading-aware button. Two keyed effects then call the
 * navigation callbacks, and a remembered flag they share lets at most one of them fire while this
 * composition lives.
 */
package app.ui.somethingwrong

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.FixedScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.koin.androidx.compose.koinViewModel

import app.R
import app.component.LoadingGradientButton
import app.theme.alternativeBackground as backgroundColor

@Composable
fun SomethingWrongScreen(
    viewModel: ScreenMode = koinViewModel(),
    navigateToLogin: () -> Unit,
    navigateToHome: () -> Unit,
) {
    // The state is collected only while the lifecycle is at least STARTED, and each new `uiState`
    // value recomposes the screen with fresh flags.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The retry action is wrapped in a lambda, so the button calls `viewModel.refresh()` each time
    // it is clicked.
    SomethingWrongScreen(
        isLoading = uiState.isLoading,
        isLoginCompete = uiState.isLoginCompete,
        isNotLoginCompete = uiState.isNotLoginCompete,
        refresh = {
            viewModel.refresh()
        },
        navigateToLogin = navigateToLogin,
        navigateToHome = navigateToHome,
    )
}

@Composable
fun SomethingWrongScreen(
    isLoading: Boolean,
    isLoginCompete: Boolean,
    isNotLoginCompete: Boolean,
    refresh: () -> Unit,
    navigateToLogin: () -> Unit,
    navigateToHome: () -> Unit,
) {

    // Shared by both effects so that only one navigation happens.
    var navigatedFlag by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize().background(backgroundColor()),
        contentAlignment = Alignment.Center
    ) {

        // `FixedScale(1f)` draws the drawable at its intrinsic size, centred, instead of
        // stretching it to the box.
        Image(
            painter = painterResource(id = R.drawable.something_wrong_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = FixedScale(1f)
        )

        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Text(
                text = stringResource(id = R.string.something_wrong_title),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )

            Spacer(modifier = Modifier.height(12.dp))

            Text(
                text = stringResource(id = R.string.something_wrong_message),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // While `isLoading` is true the button shows its loading state, and each click calls
            // `refresh`.
            LoadingGradientButton(
                text = stringResource(id = R.string.something_wrong_retry),
                isLoading = isLoading,
                onClick = refresh,
            )
        }
    }

    // Keyed on `isNotLoginCompete`, so this effect restarts only when that flag changes. A change
    // from true to false does nothing.
    LaunchedEffect(isNotLoginCompete)
    {
        if (isNotLoginCompete) {
            if (!navigatedFlag) {
                navigateToLogin()
                // Set right after navigating, so the home effect sees `true` and skips. The flag
                // uses plain `remember`, so it resets if this composition is rebuilt from scratch.
                navigatedFlag = true
            }
        }
    }

    // Mirrors the login effect. If both flags are true, whichever effect runs first navigates and
    // the other finds the flag already set.
    LaunchedEffect(isLoginCompete)
    {
        if (isLoginCompete) {
            if (!navigatedFlag) {
                navigateToHome()
                navigatedFlag = true
            }
        }
    }
}
