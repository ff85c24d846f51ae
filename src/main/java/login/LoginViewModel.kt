/*
 * Runs the login screen's state as a single LoginUiState flow that every action changes through
 * update and copy, so fields an action does not name keep their values. The screen reads that flow
 * through loginScreenState or getState. When the model is created it clears the error and starts a
 * watcher. After 2000 ms the watcher reacts to an already signed-in session by sending the user
 * home, and login cancels it before signing in. Login turns sign-in failures into ErrorType values
 * and, on success, uses the pending-migration check to pick a destination. Registration and
 * password reset set the registered or resent flags.
 */
package login

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthException
import app.auth.AuthRepository
import app.core.AppLogger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repository: AuthRepository,
    private val savedState: SavedStateHandle
) : ViewModel() {
    /**
     * This is the only state the screen observes. Each write goes through update, so concurrent
     * coroutines apply their copy to the latest value rather than overwriting each other.
     */
    private val loginScreenStateFlow: MutableStateFlow<LoginUiState> =
        MutableStateFlow(LoginUiState())
    private val loginScreenLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)

    val loginScreenState: StateFlow<LoginUiState> = loginScreenStateFlow
    /**
     * This holds the auth-status watcher started in init, so login can stop it before its own
     * sign-in succeeds and the watcher could set navigateToHome on its own.
     */
    private var loginJob: Job? = null


    init {
        runSessionReset(false)
        // Collection starts only after the 2000 ms delay, and each status emission is then
        // checked.
        loginJob = viewModelScope.launch {
            delay(2000L)
            repository.authStatus().collect {
                // A failed result is skipped here.
                val isLoggedIn = it.getOrElse { return@collect }
                // The watcher navigates only when the user is signed in and no destination has
                // been chosen yet. For example, if login already set navigateToBeldeRia, a later
                // signed-in status changes nothing and logs nothing.
                if (
                    isLoggedIn &&
                    (
                        !loginScreenStateFlow.value.navigateToHome
                            && !loginScreenStateFlow.value.navigateToBeldeRia
                        )
                ) {
                    // The exception is only logged and never thrown, so collection continues.
                    AppLogger.logException(
                        IllegalStateException(
                            "Login screen, user is logged in while on login screen"
                        )
                    )
                    // loading stays true so the form stays busy while the screen leaves, and
                    // resent and registered are cleared.
                    loginScreenStateFlow.update { currentState ->
                        currentState.copy(
                            navigateToHome = true,
                            resent = false,
                            registered = false,
                            loading = true
                        )
                    }
                }
            }
        }
    }



    private fun runSessionReset(logout: Boolean) {
        viewModelScope.launch {
            runCatching {
                loginScreenLoading.value = true
            }

            loginScreenStateFlow.update { currentState ->
                currentState.copy(error = ErrorType.NA)
            }
            loginScreenLoading.value = false
        }
    }

    /**
     * This clears only the error code; errorMsg keeps its last text.
     */
    fun clearError() {
        loginScreenStateFlow.update { currentState ->
            currentState.copy(error = ErrorType.NA)
        }
    }

    /**
     * This returns the same read-only flow as loginScreenState.
     */
    fun getState(): StateFlow<LoginUiState> {
        return loginScreenState
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            // A call that arrives while a request is in progress returns at once, so repeated taps
            // start only one sign-in.
            if (loginScreenStateFlow.value.loading) return@launch

            loginScreenStateFlow.update { currentState ->
                currentState.copy(loading = true, error = ErrorType.NA)
            }

            // This stops the init watcher so that only this method decides where a successful
            // sign-in leads.
            loginJob?.cancel()

            // The email is trimmed but the password is passed exactly as typed, and every emitted
            // result is handled.
            repository.signInWithPassword(email.trim(), password).collect { result ->
                if (result.isFailure) {
                    val error = result.exceptionOrNull()

                    // Known auth failures map to specific errors, for example RateLimitedException
                    // becomes LOGIN_ERROR_TOO_MANY_REQUESTS. Any other failure, or a null
                    // exception, is logged and shown as LOGIN_ERROR_GENERIC.
                    val loginError = when (error) {
                        is AuthException.AlphaAccessRequiredException -> ErrorType.LOGIN_ERROR_USER_NOT_ALPHA
                        is AuthException.SubscriptionExpiredException -> ErrorType.LOGIN_ERROR_USER_SUBSCRIPTION_EXPIRED
                        is AuthException.InvalidCredentialsException -> ErrorType.LOGIN_ERROR_INVALID_CREDENTIALS
                        is AuthException.RateLimitedException -> ErrorType.LOGIN_ERROR_TOO_MANY_REQUESTS
                        is AuthException.EmailNotVerifiedException -> ErrorType.LOGIN_ERROR_USER_EMAIL_NOT_VERIFIED
                        is AuthException.ServerUnavailableException -> ErrorType.LOGIN_ERROR_NETWORK_UNAVAILABLE
                        else -> {
                            AppLogger.logException(
                                error ?: IllegalStateException("Unknown error")
                            )
                            ErrorType.LOGIN_ERROR_GENERIC
                        }
                    }

                    // loading is cleared so the form can be submitted again, and errorMsg falls
                    // back to "unknown" when there is no exception message.
                    loginScreenStateFlow.update { currentState ->
                        currentState.copy(
                            error = loginError,
                            loading = false,
                            errorMsg = error?.message ?: "unknown"
                        )
                    }
                } else {
                    // If the migration check fails or throws, the result counts as false, so the
                    // user goes to the navigateToBeldeRia branch rather than home.
                    val hasAccess = try {
                        repository.hasPendingMigration().getOrThrow()
                    } catch (e: Exception) {
                        false
                    }

                    // The flag is saved before either navigation flag is set, so it is written on
                    // both branches.
                    repository.saveBooleanSetting("justLoggedIn", true)

                    // A true result leads home; false, including a failed check, leads to the
                    // navigateToBeldeRia destination.
                    if (hasAccess) {
                        loginScreenStateFlow.update { currentState ->
                            currentState.copy(
                                navigateToHome = true,
                                resent = false,
                                registered = false,
                                loading = true
                            )
                        }
                    } else {
                        loginScreenStateFlow.update { currentState ->
                            currentState.copy(
                                navigateToBeldeRia = true,
                                resent = false,
                                registered = false,
                                loading = true
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * This clears only the resent flag and leaves error, loading and navigation as they are.
     */
    fun reset() {
        loginScreenStateFlow.update { currentState ->
            currentState.copy(resent = false)
        }
    }

    /**
     * Each result from observeSignInWithEmail updates the state. Success sets resent, while
     * failure sets RESET_ERROR and leaves resent unchanged.
     */
    fun sendPasswordReset(email: String) {
        viewModelScope.launch {
            loginScreenStateFlow.update { currentState ->
                currentState.copy(loading = true, error = ErrorType.NA)
            }
            repository.observeSignInWithEmail(email).collect { result ->
                result.fold(
                    onSuccess = {
                        loginScreenStateFlow.update { currentState ->
                            currentState.copy(
                                navigateToHome = false,
                                resent = true,
                                registered = false,
                                loading = false
                            )
                        }
                    },
                    onFailure = {
                        loginScreenStateFlow.update { currentState ->
                            currentState.copy(
                                navigateToHome = false,
                                registered = false,
                                loading = false,
                                error = ErrorType.RESET_ERROR
                            )
                        }
                    }
                )
            }
        }
    }

    /**
     * Only the first emission of register and of signOut is awaited. The signOut result is not
     * inspected, so registered is set after 500 ms whether or not sign-out succeeded.
     */
    fun finishLoadingAfterDelay(email: String, password: String) {
        viewModelScope.launch {
            loginScreenStateFlow.update { currentState ->
                currentState.copy(loading = true)
            }
            // The account is created first; a refusal shows the register error.
            val registered = repository.register(email.trim(), password).first()
            if (registered.isFailure) {
                loginScreenStateFlow.update { currentState ->
                    currentState.copy(loading = false, error = ErrorType.REGISTER_ERROR, errorMsg = registered.exceptionOrNull()?.message ?: "unknown")
                }
                // On failure registered stays false and the sign-out step is skipped.
                return@launch
            }
            // The new account signs in through the login form's checks: its session ends here.
            repository.signOut().first()
            // loading stays true for 500 ms, then registered is set and loading is cleared.
            delay(500.milliseconds)
            loginScreenStateFlow.update { currentState ->
                currentState.copy(
                    navigateToHome = false,
                    resent = false,
                    registered = true,
                    loading = false
                )
            }
        }
    }

    /**
     * This replaces only the nested state value and leaves errors and flags untouched.
     */
    fun setField(state: LoginState) {
        loginScreenStateFlow.update { currentState ->
            currentState.copy(state = state)
        }
    }
}
