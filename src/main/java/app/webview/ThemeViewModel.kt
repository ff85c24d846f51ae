package app.webview

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthRepository
import app.auth.ThemeMode
import app.srs.home.observeTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

class ThemeViewModel(private val repository: AuthRepository) : ViewModel() {
    /**
     * Holds AUTOMATIC until the repository emits, then mirrors every emission while the view model
     * lives.
     */
    val themeState = MutableStateFlow(ThemeMode.AUTOMATIC)

    init {
        // The stored mode is read from the user's database, which opens only at sign-in: each
        // 5-second wait for it that times out is tried again.
        viewModelScope.launch { while (true) try { themeState.emitAll(repository.observeTheme()) } catch (e: TimeoutCancellationException) {} }
    }
}
