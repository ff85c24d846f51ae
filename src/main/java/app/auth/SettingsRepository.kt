/*
 * Implements the auth and settings repository by passing each call to the account repository and
 * wrapping the outcome in a Flow of Result or a plain suspend result. Password sign-in checks
 * credentials first and maps provider errors to AuthException. It then loads the profile and
 * checks plan, early-access flag and email verification, signing the user out again when any of
 * these fail. Two state flows cache the theme mode and the silent-mode flag, and both loaders
 * retry while the database reports it is not ready. Change observation turns EventBus events into
 * a callbackFlow through the inner collector and invoker classes, reloading the account map for
 * each event.
 */
package app.auth

import app.account.AccountRepository
import app.bridge.FlagHolder
import app.observer.EventBus
import app.observer.EventCallback
import app.observer.JobObserver
import app.observer.dispose
import app.sync.AppError
import app.sync.PlatformContext
import app.sync.Language as SyncLanguage
import app.user.Language
import app.user.User
import app.user.toLanguage
import co.touchlab.kermit.LogWriter
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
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
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.transform

class SettingsRepository(
    private val platformContext: PlatformContext?,
    private val core: AccountRepository,
    private val isEarlyAccessBuild: FlagHolder,
) : AuthRepository {

    companion object;

    /**
     * Starts at AUTOMATIC until cycleThemeMode or awaitLanguageReady stores a value read from or
     * written to the saved dark-mode preference.
     */
    private val themeModeState = MutableStateFlow(ThemeMode.AUTOMATIC)

    override fun observeSignInWithEmail(email: String): Flow<Result<Unit>> = flow {
        // Any failure of the send comes back as a failed Result rather than being thrown to the
        // collector.
        emit(
            runCatching { core.sendPasswordResetEmail(email) }.fold(
                onSuccess = { Result.success(Unit) },
                onFailure = { Result.failure(it) },
            )
        )
    }

    override fun register(email: String, password: String): Flow<Result<Unit>> = flow {
        emit(runCatching { core.register(email, password) })
    }

    /**
     * Each Boolean from the source is wrapped in a success Result, while an exception from the
     * source still reaches the collector as an exception.
     */
    override fun coreInitStatus(): Flow<Result<Boolean>> = BooleanRelayFlow(core.observeInitialized())

    override fun authStatus(): Flow<Result<Boolean>> = BooleanCastFlow(core.observeUserStatus())

    override fun observeAccountId(): Flow<Result<String?>> = flow {
        // A missing uid is emitted as a success holding null, not as a failure.
        emit(runCatching { core.getCurrentUid() })
    }

    override suspend fun getFlagForKey(key: String) = core.getBooleanSetting(key)

    override fun signInWithPassword(email: String, password: String): Flow<Result<User>> = flow {
        // Only a thrown exception counts as failure here; a returned value is ignored and the
        // profile is fetched afterwards.
        val signInResult = runCatching { core.verifyCredentials(email, password) }
        val error = signInResult.exceptionOrNull()
        val result: Result<User> = if (error != null) {
            when {
                // Invalid credentials and an unknown user map to invalid credentials, too many
                // requests to rate limiting. These
                // type checks run before the message check. The "network" match is case-sensitive,
                // and any other error passes through unchanged.
                error is FirebaseAuthInvalidCredentialsException || error is FirebaseAuthInvalidUserException -> Result.failure(AuthException.InvalidCredentialsException)
                error is FirebaseTooManyRequestsException -> Result.failure(AuthException.RateLimitedException)
                error.message?.contains("network") == true -> Result.failure(AuthException.ServerUnavailableException)
                else -> Result.failure(error)
            }
        } else run {
            // Profile-load failures return early, before the plan checks, so clearSession is not
            // called on that path.
            val user = try {
                core.fetchUserProfile()
            } catch (e: Exception) {
                return@run Result.failure(e)
            }
            // A user who may not use the app is signed out again
            val failure = when {
                // Order matters: an expired plan wins over the early-access check, so an expired
                // user on an early-access build gets SubscriptionExpiredException.
                user.plan == User.PlanTier.EXPIRED -> AuthException.SubscriptionExpiredException
                isEarlyAccessBuild.enabled && user.plan != User.PlanTier.ALPHA ->
                    AuthException.AlphaAccessRequiredException
                !user.isEmailVerified -> {
                    try {
                        // Only the first emission is awaited and its Result is not inspected, so a
                        // failed send still ends in EmailNotVerifiedException.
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
                // Clears the session before the failure is emitted, so the collector never sees a
                // signed-in user who was rejected.
                core.clearSession()
                Result.failure(failure)
            }
        }
        emit(result)
    }

    override suspend fun cycleThemeMode() {
        val currentMode = ThemeMode.fromValue(core.getDarkModePreference())
        // Cycles through three states, for example DARK goes to AUTOMATIC and AUTOMATIC goes to
        // LIGHT.
        val nextMode = when (currentMode) {
            ThemeMode.AUTOMATIC -> ThemeMode.LIGHT
            ThemeMode.LIGHT -> ThemeMode.DARK
            ThemeMode.DARK -> ThemeMode.AUTOMATIC
        }

        // The preference is saved before the state flow is updated, so a failed save leaves the
        // observed mode unchanged.
        core.saveDarkModePreference(nextMode.value)
        themeModeState.emit(nextMode)
    }

    /**
     * Only the exact string "true" maps to true; "True" or any other value maps to false.
     */
    override fun observeAccountFlag(): Flow<Boolean> = core.observeAccountFlag().map { it == "true" }

    override suspend fun saveAccount(language: Language): Result<Unit> {
        core.saveLastLanguage(language.code)
        // Unlike saveThemeSetting, this also reloads the language after saving the code.
        core.reloadLanguage()
        return Result.success(Unit)
    }

    /**
     * A failed premium check becomes a failed Result instead of a thrown exception.
     */
    override suspend fun hasPendingMigration(): Result<Boolean> = runCatching { core.checkPremiumAccess() }

    override suspend fun refreshSilentMode(): StateFlow<Boolean> {
        // With a 300 ms wait between attempts, the 5000 ms limit allows about 17 reads before
        // withTimeout throws a timeout cancellation.
        withTimeout(5000L) {
            while (true) {
                try {
                    val raw = core.getSettingByName("silentMode.isSilentModeEnabled")
                    // A missing setting reads as null and gives false.
                    _silentModeState.value = raw == "true"
                    break
                } catch (e: IllegalStateException) {
                    // The database may still be opening; retry until the timeout
                    if (e.message == "DB is not ready or initialized!") {
                        delay(300)
                        continue
                    }
                    // Only the not-ready message is retried; any other IllegalStateException
                    // propagates at once.
                    throw e
                }
            }
        }
        // The same instance is returned on each call, so collectors also see later writes made by
        // setSilentMode.
        return _silentModeState
    }

    override fun observeAccountState(): Flow<Result<User>> = flow {
        // A failed profile load is emitted as a failed Result, whereas observeAccountData lets the
        // exception escape the flow.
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
        // Stored as the text "true" or "false", which getBooleanSetting reads back through
        // toBoolean.
        core.saveSetting(key, value.toString())
    }

    override suspend fun saveThemeSetting(language: Language): Result<Unit> {
        core.saveLastLanguage(language.code)
        return Result.success(Unit)
    }

    override fun observeLanguage(language: String) = flow {
        // Runs on the IO dispatcher, and an exception from the label lookup is not wrapped in a
        // Result.
        emit(Result.success(core.getLanguageLabel(language)))
    }.flowOn(Dispatchers.IO)

    override fun observeNotifications(): Flow<Result<Unit>> = flow {
        emit(runCatching { core.refreshSubscriptions() })
    }

    /**
     * Starts false and is shared by refreshSilentMode, which loads it, and setSilentMode, which
     * writes it.
     */
    private val _silentModeState = MutableStateFlow(false)

    override fun observeAppLock(): Flow<Boolean> = core.observeAppLock().map { it == "true" }

    /**
     * Same retry-until-ready loop as refreshSilentMode, but it fills the theme-mode state from the
     * saved dark-mode preference.
     */
    override suspend fun awaitLanguageReady(): StateFlow<ThemeMode> {
        withTimeout(5000L) {
            while (true) {
                try {
                    val lang = core.getDarkModePreference()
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
        core.resolveFile(fileId).map { raw ->
            EncodedFile(
                fileId = fileId,
                fileBase64 = raw.resolvedFile.fileBase64,
                contentType = raw.resolvedFile.contentType
            )
        }

    override fun observeStatus(): Flow<Boolean> = core.observeReferrals().map { it == "true" }

    override suspend fun checkDeviceStatus() {
        core.checkPremiumAccess()
    }

    override fun observeAccounts() = flow {
        // Converting into a Set merges any duplicate Language values before decks are loaded.
        val languages = SyncLanguage.entries.map { it.toLanguage() }.toSet()
        // Decks are loaded one language at a time; a failure in any load escapes the flow rather
        // than producing a failure Result.
        val result = languages.associateWith { language ->
            core.loadDeckList(language.code)
        }
        emit(Result.success(result))
    }

    override fun observeLocale(): Flow<Result<Language>> = flow {
        val code = core.getLastLang()
        // Unknown or missing codes fall back to Japanese
        val language = if (code != null) {
            // Matching is by exact code string.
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
        // Persisted first; if saving throws, the in-memory flag keeps its old value and the
        // exception reaches the caller.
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

    /**
     * Each EventBus event triggers a full reload of the per-language account map, and that map is
     * emitted downstream.
     */
    override suspend fun observeAccountsOnChange() = observeChanges { event -> loadAccounts(event) }

    override suspend fun observeAccountData() = flow {
        // Unlike observeAccountState, a failed profile load is thrown from the flow rather than
        // wrapped in a Result.
        emit(Result.success(core.fetchUserProfile()))
    }.flowOn(Dispatchers.IO)

    override suspend fun hasMultipleAccountsForLastLanguage(): Result<Boolean> {
        val code = core.getLastLang() ?: return Result.success(false)
        return hasMultipleAccounts(code)
    }

    // Sync errors come back as a failed result; failures while emitting are swallowed
    override suspend fun runSync() = flow {
        runCatching {
            val result = try {
                Result.success(core.launchSync())
            } catch (e: Exception) {
                // Only the two expiry errors are translated, into offline-expiry and clock-rewind
                // sync exceptions; every other exception is passed on unchanged.
                val error = when (e) {
                    is AppError.ExpiryError.AccountPossiblyExpiredError -> SyncException.OfflineExpiryException
                    is AppError.ExpiryError.DeviceTimeBackwardsError -> SyncException.ClockRewindException
                    else -> e
                }
                Result.failure(error)
            }
            emit(result)
        }
    }

    @Throws(AppError::class)
    override suspend fun resetData(full: Boolean): Result<Unit> {
        if (full) {
            // A full reset lets clearLocalData errors reach the caller, while a partial reset
            // ignores any clearCache failure; both paths return success when they complete.
            core.clearLocalData()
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

    private suspend fun observeChanges(handler: suspend (Any) -> Any): Flow<Any> = callbackFlow {
        val callback = LaunchingInvoker(this, handler)
        // The collecting job runs in its own supervisor scope that ignores exceptions, so it is
        // not a child of the producer and is only reached through the handle disposed in
        // awaitClose.
        val job = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, _ -> }).launch {
            ScopedCollectSuspend(callback).collectIn(this)
        }
        val handle: EventCallback = JobObserver(job, callback)
        // Suspends until the collector cancels or the channel closes, then calls dispose on the
        // handle.
        awaitClose { handle.dispose() }
    }

    /**
     * Takes only the first emission of the account-map flow; the event itself is not used.
     */
    private suspend fun loadAccounts(event: Any) = observeAccounts().first()

    /**
     * Wraps every Boolean from the source in a success Result; errors from the source are not
     * turned into failure Results. The three wrappers below have the same body.
     */
    inner class BooleanCastFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanCastForwarder(collector))
        }

        private inner class BooleanCastForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    inner class BooleanTapFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanTapForwarder(collector))
        }

        private inner class BooleanTapForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    inner class BooleanRelayFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanRelayForwarder(collector))
        }

        private inner class BooleanRelayForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    inner class BooleanPassthroughFlow(private val source: Flow<Boolean>) : Flow<Result<Boolean>> {
        override suspend fun collect(collector: FlowCollector<Result<Boolean>>) {
            source.collect(BooleanPassthroughForwarder(collector))
        }

        private inner class BooleanPassthroughForwarder(private val collector: FlowCollector<Result<Boolean>>) :
            FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                collector.emit(Result.success(value))
            }
        }
    }

    /**
     * Same success-wrapping as the Boolean wrappers, applied to Long values.
     */
    inner class LongFlowWrapper(private val source: Flow<Long>) : Flow<Result<Long>> {
        override suspend fun collect(collector: FlowCollector<Result<Long>>) {
            source.collect(LongResultForwarder(collector))
        }

        private inner class LongResultForwarder(private val collector: FlowCollector<Result<Long>>) :
            FlowCollector<Long> {
            override suspend fun emit(value: Long) {
                collector.emit(Result.success(value))
            }
        }
    }

    private inner class EnumValuesFlow : Flow<Result<List<Language>>> {
        override suspend fun collect(collector: FlowCollector<Result<List<Language>>>) {
            // Emits a single list of all sync languages, converted and kept in enum order, and
            // then completes.
            val languages = SyncLanguage.values().map { source -> source.toLanguage() }.toList()
            collector.emit(Result.success(languages))
        }
    }

    // Runs the suspending function for each event and sends its result into the producer's channel.
    private inner class LaunchingInvoker(
        private val scope: ProducerScope<Any>,
        private val function: suspend (Any) -> Any
    ) : EventCallback {
        override fun invoke(event: Any) {
            // Each event runs in its own coroutine, so results of slow handlers may arrive out of
            // order.
            scope.launch {
                // trySend does not suspend; when the channel is full or closed the result is
                // dropped.
                scope.trySend(function(event))
            }
        }
    }

    private inner class ScopedCollectSuspend(private val callback: EventCallback) {
        suspend fun collectIn(scope: CoroutineScope) {
            EventBus.instance.eventFlow
                .transform { source ->
                    source.let {
                        // Every event is passed on unchanged.
                        emit(source)
                    }
                }
                .collect(ScopedCollector(scope, callback))
        }

        private inner class ScopedCollector(
            private val scope: CoroutineScope,
            private val callback: EventCallback
        ) : FlowCollector<Any> {
            override suspend fun emit(value: Any) {
                // Throws cancellation once the collecting job is cancelled, so no further events
                // reach the callback after disposal.
                scope.coroutineContext.ensureActive()
                callback.invoke(value)
            }
        }
    }

    private inner class RethrowingExceptionHandler(key: CoroutineExceptionHandler.Key) :
        CoroutineExceptionHandler,
        AbstractCoroutineContextElement(key) {
        /**
         * Rethrows the exception from the handler instead of handling it.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            throw exception
        }
    }
}
