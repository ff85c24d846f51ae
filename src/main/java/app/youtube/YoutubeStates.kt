package app.youtube

import android.webkit.WebView
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.auth.AuthRepository
import app.auth.ThemeMode
import app.webview.SrsWebView
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow

// The YouTube screen's state holders, read and written as the screen's delegated properties.
fun getWebViewState(webView: Lazy<SrsWebView>): SrsWebView = webView.value
fun getCurrentJob(state: MutableState<Job?>): Job? = state.value
fun setCurrentJob(state: MutableState<Job?>, job: Job?) { state.value = job }
fun getWebView(state: MutableState<WebView>): WebView = state.value
fun isLoading(state: MutableState<Boolean>): Boolean = state.value
fun setVisible(state: MutableState<Boolean>, visible: Boolean) { state.value = visible }
fun setVideoWidth(state: MutableState<Int>, width: Int) { state.value = width }
fun setVideoHeight(state: MutableState<Int>, height: Int) { state.value = height }

/** The theme mode, now and after each change. */
suspend fun AuthRepository.observeTokens(): StateFlow<ThemeMode> = awaitLanguageReady()

/** The signed-in user's ID token; a failure when nobody is signed in. */
fun AuthRepository.tokenFlow(): Flow<Result<String>> = flow {
    emit(runCatching { Firebase.auth.currentUser?.getIdToken(false) ?: error("No user is signed in") })
}

/** The clear button at the end of the player URL field. */
@Composable
fun ClearTextTrailingIcon(onClear: () -> Unit) {
    IconButton(onClick = onClear) { Icon(Icons.Filled.Clear, contentDescription = "Clear") }
}
