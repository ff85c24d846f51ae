/*
 * Shows one of three forms, chosen by the view model's LoginState, and turns the state's flags
 * into navigation or into form switches. The effects are keyed on those flags, so they run again
 * only when a flag changes value. The buttons call the view model, and setField switches between
 * forms.
 */
package login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel

/**
 * The signed-out screen: shows the login, register or reset form that [LoginViewModel] holds and
 * leaves once a sign-in succeeds (home with access, else the language installer).
 */
@Composable
fun LoginScreen(
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
    viewModel: LoginViewModel = koinViewModel(),
    navigateToLoggedInView: () -> Unit,
    navigateToWeb: () -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so a flag set meanwhile is seen on
    // return.
    val state by viewModel.loginScreenState.collectAsStateWithLifecycle()

    // When both flags are true, home wins; a flag that stays true does not navigate a second time.
    LaunchedEffect(state.navigateToHome, state.navigateToBeldeRia) {
        if (state.navigateToHome) navigateToLoggedInView() else if (state.navigateToBeldeRia) navigateToWeb()
    }
    // A new account or a sent reset mail goes back to the login form.
    LaunchedEffect(state.registered, state.resent) {
        // reset runs before the switch, and only for a sent reset mail, not for a new account.
        if (state.resent) viewModel.reset()
        // Either flag sends the user back to the login form.
        if (state.registered || state.resent) viewModel.setField(LoginState.LOGIN)
    }

    when (state.state) {
        LoginState.LOGIN -> LoginContent(
            isDark = isDarkTheme,
            modifier = modifier,
            state = state,
            onToastDismissed = { viewModel.clearError() },
            onSubmit = { email, password -> viewModel.login(email, password) },
            onSignUpClick = { viewModel.setField(LoginState.REGISTER) },
            onForgotPasswordClick = { viewModel.setField(LoginState.RESET) },
        )
        // Registration goes through finishLoadingAfterDelay, with the e-mail and password the form
        // gives.
        LoginState.REGISTER -> RegisterContent(
            isDarkTheme = isDarkTheme,
            modifier = modifier,
            uiState = state,
            onRegister = { email, password -> viewModel.finishLoadingAfterDelay(email, password) },
            onSignIn = { viewModel.setField(LoginState.LOGIN) },
        )
        // Sends the reset mail for the e-mail entered; a successful send sets resent, which the
        // effect above handles.
        LoginState.RESET -> ResetContent(
            isDarkTheme = isDarkTheme,
            modifier = modifier,
            state = state,
            onSubmit = { email -> viewModel.sendPasswordReset(email) },
            onLoginClick = { viewModel.setField(LoginState.LOGIN) },
        )
    }
}
