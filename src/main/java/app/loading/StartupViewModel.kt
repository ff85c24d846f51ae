package app.loading

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthRepository
import app.core.AppLogger
import app.core.SeverityLogTree
import app.core.logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.timeout
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

@OptIn(FlowPreview::class)
internal class StartupViewModel(
    private val repository: AuthRepository,
): ViewModel() {
    /**
     * Becomes true only through emitCoreReady and never goes back to false; because a StateFlow
     * skips values equal to the current one, repeated ready results do not trigger the auth check
     * again.
     */
    private val coreReady = MutableStateFlow(false)

    private val mutableState = MutableStateFlow(LoadingUiState())
    /**
     * Read-only view of mutableState; each navigation flag in LoadingUiState is only ever switched
     * on by a copy, never cleared here.
     */
    val state: Flow<LoadingUiState> = mutableState

    /**
     * Diagnostics are registered first, then two independent coroutines start: one turns core init
     * results into coreReady, the other reacts to coreReady.
     */
    init {
        repository.writeDiagnostics(
            SeverityLogTree(),
        )

        viewModelScope.launch(Dispatchers.Main) {
            awaitCoreInit()
        }

        viewModelScope.launch(Dispatchers.Main) {
            observeCoreReady()
        }
    }

    /**
     * Returns right after launching the inner coroutine, so the caller's coroutine finishes while
     * the flow keeps being collected in viewModelScope.
     */
    private suspend fun awaitCoreInit() {
        viewModelScope.launch(Dispatchers.Main) {
            // If 15 seconds pass with no emission, timeout ends the flow with an exception, which
            // reaches the catch block below.
            repository.coreInitStatus()
                .distinctUntilChanged()
                .timeout(15.seconds)
                .catch { cause ->
                    logger.e { "Initializing core took more than 15s." }
                    AppLogger.logException(cause)
                    // The timeout counts from each emission: only a core that never came up shows the error screen.
                    if (!coreReady.value) mutableState.update { it.copy(goToSomethingWrong = true) }

                    // Subscribes again without a timeout, so a core that becomes ready after the
                    // error screen still sets coreReady.
                    repository.coreInitStatus()
                        .distinctUntilChanged()
                        .collect(
                            object : FlowCollector<Result<Boolean>> {
                                override suspend fun emit(isReady: Result<Boolean>) {
                                    emitCoreReady(isReady.getOrThrow())
                                }
                            },
                        )
                }
                .collect(
                    object : FlowCollector<Result<Boolean>> {
                        override suspend fun emit(isReady: Result<Boolean>) {
                            emitCoreReady(isReady.getOrThrow())
                        }
                    },
                )
        }
    }

    /**
     * A false result is ignored rather than emitted, so coreReady only ever moves from false to
     * true.
     */
    private suspend fun emitCoreReady(ready: Boolean) {
        if (ready) {
            coreReady.emit(true)
        }
    }

    private suspend fun observeCoreReady() {
        viewModelScope.launch(Dispatchers.Main) {
            // The StateFlow first delivers its current value, false, which checkSignedIn skips;
            // the auth check starts once true arrives.
            coreReady.collect(
                object : FlowCollector<Boolean> {
                    override suspend fun emit(isReady: Boolean) {
                        checkSignedIn(isReady)
                    }

                    private suspend fun checkSignedIn(isReady: Boolean) {
                        if (isReady) {
                            // Same pattern as the core init flow: a 10 second timeout, then
                            // logging and a new subscription without a timeout.
                            repository.authStatus()
                                .timeout(10.seconds)
                                .catch { cause ->
                                    logger.e { "Checking is signed in status took more than 10s" }
                                    AppLogger.logException(cause)

                                    repository.authStatus().collect(
                                        object : FlowCollector<Result<Boolean>> {
                                            override suspend fun emit(isSignedIn: Result<Boolean>) {
                                                refreshAuthState(isSignedIn.getOrThrow())
                                            }
                                        },
                                    )
                                }
                                .collect(
                                    object : FlowCollector<Result<Boolean>> {
                                        override suspend fun emit(isSignedIn: Result<Boolean>) {
                                            refreshAuthState(isSignedIn.getOrThrow())
                                        }
                                    },
                                )
                        }
                    }
                },
            )
        }
    }

    /**
     * Each auth emission launches its own coroutine, so every result causes its own state update.
     */
    private suspend fun refreshAuthState(signedIn: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            // When not signed in, only goToLogin is set and hasPendingMigration is not called.
            if (!signedIn) {
                mutableState.update { currentState ->
                    currentState.copy(goToLogin = true)
                }
                return@launch
            }
            // The flags come straight from hasPendingMigration: true sets goToHome, false sets
            // goToBeldeRia.
            val goHome = repository.hasPendingMigration().getOrThrow()
            mutableState.update { currentState ->
                if (goHome) {
                    currentState.copy(goToHome = true)
                } else {
                    currentState.copy(goToBeldeRia = true)
                }
            }
        }
    }
}
