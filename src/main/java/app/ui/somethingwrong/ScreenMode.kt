package app.ui.somethingwrong

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The error screen's state: a retry checks the core and the session again. */
class ScreenMode(private val repository: AuthRepository) : ViewModel() {
    data class UiState(
        val isLoading: Boolean = false,
        /** The core is up and a user is signed in: on to home. */
        val isLoginCompete: Boolean = false,
        /** The core is up and nobody is signed in: on to login. */
        val isNotLoginCompete: Boolean = false,
    )

    private val state = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = state

    fun refresh() {
        state.value = UiState(isLoading = true)
        viewModelScope.launch {
            // A failure (core not up, status unknown) leaves the screen as it was, ready to retry.
            val signedIn = runCatching {
                repository.coreInitStatus().first { it.isFailure || it.getOrNull() == true }.getOrThrow()
                repository.authStatus().first().getOrThrow()
            }
            state.value = signedIn.fold(
                onSuccess = { UiState(isLoginCompete = it, isNotLoginCompete = !it) },
                onFailure = { UiState() },
            )
        }
    }
}
