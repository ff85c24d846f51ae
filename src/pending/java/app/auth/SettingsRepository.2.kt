package app.auth

import app.account.AccountRepository
import app.account.CoreException
import app.bridge.FlagHolder
import app.observer.ChangeEvent
import app.observer.EventBus
import app.observer.EventCallback
import app.observer.JobObserver
import app.observer.ObserverHandle
import app.observer.dispose
import app.sync.AppError
import app.sync.PlatformContext
import app.sync.Language as SyncLanguage
import app.user.Language
import app.user.User
import app.user.toDeck
import app.user.toLanguage
import co.touchlab.kermit.LogWriter
import com.google.firebase.auth.n_2
import com.google.firebase.auth.o_2
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import ua.q_2

class SettingsRepository(
    private val platformContext: PlatformContext?,
    private val core: AccountRepository,
    private val isEarlyAccessBuild: FlagHolder,
) : AuthRepository {

    companion object;

    private val themeModeState = MutableStateFlow(ThemeMode.AUTOMATIC)

    override fun observeSignInWithEmail(email: String): Flow<Result<Unit>> = flow {
        emit(
            runCatching { core.signInWithEmail(email) }.fold(
                onSuccess = { Result.success(Unit) },
                onFailure = { Result.failure(it) },
            )
        )
    }

    override fun observeAccountId(): Flow<Result<String?>> = flow {
        emit(runCatching { core.getCurrentUid() })
    }

    override suspend fun getFlagForKey(key: String) = core.getBooleanSetting(key)

    override fun signInWithPassword(email: String, password: String): Flow<Result<User>> = flow {
        val signInResult = runCatching { core.verifyCredentials(email, password) }
        val error = signInResult.exceptionOrNull()
        val result: Result<User> = if (error != null) {
            when {
                // The n_2 and o_2 types map to invalid credentials and q_2 to rate limiting. These
                // type checks run before the message check. The "network" match is case-sensitive,
                // and any other error passes through unchanged.
                error is n_2 || error is o_2 -> Result.failure(AuthException.InvalidCredentialsException)
                error is q_2 -> Result.failure(AuthException.RateLimitedException)
                error.message?.contains("network") == true -> Result.failure(AuthException.ServerUnavailableException)
                else -> Result.failure(error)
            }
        } else run {
            val user = try {
                core.fetchUserProfile()
            } catch (e: Exception) {
                // A failed profile load is returned as it is, and the session is not cleared.
                return@run Result.failure(e)
            }
            // A user who may not use the app is signed out again
            val failure = when {
                user.plan == User.PlanTier.EXPIRED -> AuthException.SubscriptionExpiredException
                isEarlyAccessBuild.enabled && user.plan != User.PlanTier.ALPHA ->
                    AuthException.AlphaAccessRequiredException
                !user.isEmailVerified -> {
                    try {
                        // Only the first result is taken and its value is ignored. A thrown error
                        // is returned without clearing the session.
                        sendVerificationEmail().firstOrNull()
                    } catch (e: Exception) {
                        return@run Result.failure(e)
                    }
                    AuthException.EmailNotVerifiedException
                }
                else -> null
            }
            if (failure == null) {
                Result.success(user)
            } else {
                // The session is cleared only when one of the checks above produced a failure.
                core.clearSession()
                Result.failure(failure)
            }
        }
        emit(result)
    }

    override suspend fun cycleThemeMode() {
        val currentMode = ThemeMode.fromValue(core.getLastLang())
        // The cycle is AUTOMATIC, LIGHT, DARK, then back to AUTOMATIC.
        val nextMode = when (currentMode) {
            ThemeMode.AUTOMATIC -> ThemeMode.LIGHT
            ThemeMode.LIGHT -> ThemeMode.DARK
            ThemeMode.DARK -> ThemeMode.AUTOMATIC
        }

        // The new mode is saved before it is emitted, so collectors never see a mode that was not
        // stored.
        core.saveDarkModePreference(nextMode.value)
        themeModeState.emit(nextMode)
    }

    /**
     * Only the exact string "true" maps to true.
     */
    override fun observeAccountFlag(): Flow<Boolean> = core.observeAccountFlag().map { it == "true" }

    override suspend fun saveAccount(language: Language): Result<Unit> {
        // The code is saved before reloading so that the reload sees the new language.
        core.saveLastLanguage(language.code)
        core.reloadLanguage()
        return Result.success(Unit)
    }

    override suspend fun hasPendingMigration(): Result<Boolean> = runCatching { core.checkPremiumAccess() }

    override suspend fun refreshSilentMode(): StateFlow<Boolean> {
        // With a 300 ms pause, at most about 16 retries fit in 5 s. After that a
        // TimeoutCancellationException is thrown.
        withTimeout(5000L) {
            while (true) {
                try {
                    val raw = core.getSettingByName("silentMode.isSilentModeEnabled")
                    // A missing setting yields false.
                    _silentModeState.value = raw == "true"
                    break
                } catch (e: IllegalStateException) {
                    // The database may still be opening; retry until the timeout
                    if (e.message == "DB is not ready or initialized!") {
                        delay(300)
                        continue
                    }
                    // Any other IllegalStateException, or a different message, is not retried.
                    throw e
                }
            }
        }
        return _silentModeState
    }

    override fun observeAccountState(): Flow<Result<User>> = flow {
        emit(runCatching { core.fetchUserProfile() })
    }

    override suspend fun getStringOrDefault(key: String, default: String): String =
        core.getSettingByName(key) ?: default

    override fun signOut(): Flow<Result<Unit>> = flow {
        emit(runCatching { core.clearSession() })
    }

    override fun writeDiagnostics(writer: LogWriter) {
        core.writeDiagnostics(writer)
    }

    override suspend fun saveBooleanSetting(key: String, value: Boolean) {
        core.saveSetting(key, value.toString())
    }

    override suspend fun saveThemeSetting(language: Language): Result<Unit> {
        core.setLanguage(language.code)
        return Result.success(Unit)
    }

    override fun observeLanguage(language: String) = flow {
        emit(Result.success(core.getLanguageLabel(language)))
    }.flowOn(Dispatchers.IO)

    override fun observeNotifications(): Flow<Result<Unit>> = flow {
        emit(runCatching { core.observeNotifications() })
    }

    private val _silentModeState = MutableStateFlow(false)

    override fun observeAppLock(): Flow<Boolean> = core.observeAppLock().map { it == "true" }

    override suspend fun awaitLanguageReady(): StateFlow<ThemeMode> {
        withTimeout(5000L) {
            while (true) {
                try {
                    val lang = core.getLastLang()
                    themeModeState.emit(ThemeMode.fromValue(lang))
                    break
                } catch (e: IllegalStateException) {
                    if (e.message == "DB is not ready or initialized!") {
                        delay(300)
                        continue
                    }
                    throw e
                }
            }
        }
        return themeModeState
    }

    override suspend fun checkMultipleAccounts(): Result<Map<String, Boolean>> =
        Result.success(SyncLanguage.values().associate { it.code to hasMultipleAccounts(it.code).getOrThrow() })

    override suspend fun loadAccountFile(fileId: String) =
        core.queryByKey(fileId).map { raw ->
            AccountFile(
                accountKey = fileId,
                fileContent = raw.contentBytes,
                fileName = raw.boxName
            )
        }

    override fun observeStatus(): Flow<Boolean> = core.observeReferrals().map { it == "true" }

    override suspend fun checkDeviceStatus() {
        core.checkSubscriptionActive()
    }

    override fun observeAccounts() = flow {
        // Duplicate languages collapse in the set, so each distinct language's decks are loaded
        // once.
        val languages = SyncLanguage.entries.map { it.toLanguage() }.toSet()
        val result = languages.associateWith { language ->
            core.loadDeckList(language.code).map { it.toDeck() }
        }
        emit(Result.success(result))
    }

    override fun observeLocale(): Flow<Result<Language>> = flow {
        val code = core.getLastLanguageCode()
        // Unknown or missing codes fall back to Japanese
        val language = if (code != null) {
            SyncLanguage.values().firstOrNull { it.code == code } ?: SyncLanguage.Japanese
        } else {
            SyncLanguage.Japanese
        }
        emit(Result.success(language.toLanguage()))
    }.flowOn(Dispatchers.IO)

    override fun observeVerified(): Flow<Boolean> = core.observeVerified().map { it == "true" }

    override fun observeCachedSettingEnabled(): Flow<Boolean> = core.observeCachedSettings().map { it == "true" }

    override suspend fun saveStringSetting(key: String, value: String) {
        core.saveSetting(key, value)
    }

    override fun getSettingsFlow() = core.observeSettingsFlow()

    override suspend fun setSilentMode(enabled: Boolean): Result<Unit> {
        core.saveSetting("silentMode.isSilentModeEnabled", enabled.toString())
        _silentModeState.value = enabled
        return Result.success(Unit)
    }

    override suspend fun resetAll() {
        core.clearLocalData()
    }

    suspend fun hasMultipleAccounts(key: String): Result<Boolean> =
        Result.success(core.getAccounts(key).size >= 2)

    override suspend fun getBooleanSetting(key: String, default: Boolean): Boolean =
        core.getSettingByName(key)?.toBoolean() ?: default

    override suspend fun observeAccountsOnChange() = observeChanges { event -> loadAccounts(event) }

    override suspend fun observeAccountData() = flow {
        emit(Result.success(core.loadAccountData()))
    }.flowOn(Dispatchers.IO)

    override suspend fun hasMultipleAccountsForLastLanguage(): Result<Boolean> {
        // Without a stored code, the answer is false and no accounts are queried.
        val code = core.getLastLanguageCode() ?: return Result.success(false)
        return hasMultipleAccounts(code)
    }

    // Sync errors and failures while emitting are swallowed
    override suspend fun runSync() = flow {
        runCatching {
            val result = try {
                Result.success(core.sync())
            } catch (e: Exception) {
                val error = when (e) {
                    is AppError.Sync.Offline -> SyncException.Offline
                    is AppError.Sync.Unauthorized -> SyncException.Unauthorized
                    else -> throw e
                }
                Result.failure(error)
            }
            emit(result)
        }
    }

    @Throws(CoreException::class)
    override suspend fun resetData(full: Boolean): Result<Unit> {
        // A full reset propagates errors from deleteAllData, while cache-clearing errors are
        // ignored. Both paths report success.
        if (full) {
            core.deleteAllData()
        } else {
            runCatching { core.clearCache() }
        }
        return Result.success(Unit)
    }

    fun sendVerificationEmail(): Flow<Result<Unit>> = flow {
        emit(
            runCatching { core.sendVerificationEmail() }.fold(
                onSuccess = { Result.success(Unit) },
                onFailure = { Result.failure(it) },
            )
        )
    }

    private suspend fun <T> observeChanges(handler: suspend (ChangeEvent.Updated) -> T): Flow<T> = callbackFlow {
        // Observing starts before the callback is registered.
        core.startObserving()
        val callback = object : EventCallback {
            override suspend fun onEvent(event: ChangeEvent.Updated) {
                send(handler(event))
            }
        }
        // Registration runs in its own scope with a handler that drops errors, so it is not a
        // child of this flow's scope.
        val job = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> }).launch {
            EventBus.register(callback)
        }
        val handle: ObserverHandle = JobObserver(job, callback)
        // The flow stays open until the collector cancels, and then the handle is disposed.
        awaitClose { handle.dispose() }
    }

    /**
     * The event's contents are not used; each change reloads every language's decks and takes the
     * first emission.
     */
    private suspend fun loadAccounts(event: ChangeEvent.Updated) = observeAccounts().first()

}
