package app.auth

import app.sync.Deck
import app.user.Language
import app.user.User
import co.touchlab.kermit.LogWriter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The account as the screens see it: sign-in, the session's state, settings and languages. */
interface AuthRepository {
    // Sign-in, registration, password reset, sign-out
    fun signInWithPassword(email: String, password: String): Flow<Result<User>>
    fun register(email: String, password: String): Flow<Result<Unit>>
    /** Sends the password-reset mail. */
    fun observeSignInWithEmail(email: String): Flow<Result<Unit>>
    fun signOut(): Flow<Result<Unit>>

    // The session's state
    /** True once the core has handled the first auth state. */
    fun coreInitStatus(): Flow<Result<Boolean>>
    /** Whether a user is signed in, now and after each change. */
    fun authStatus(): Flow<Result<Boolean>>
    /** Whether the signed-in user may use the app (premium access, expiry checked). */
    suspend fun hasPendingMigration(): Result<Boolean>
    suspend fun checkDeviceStatus()
    fun observeAccountId(): Flow<Result<String?>>
    fun observeAccountState(): Flow<Result<User>>
    suspend fun observeAccountData(): Flow<Result<User>>
    fun observeAccountFlag(): Flow<Boolean>
    fun observeVerified(): Flow<Boolean>
    fun observeStatus(): Flow<Boolean>
    fun observeAppLock(): Flow<Boolean>
    fun observeCachedSettingEnabled(): Flow<Boolean>
    fun observeNotifications(): Flow<Result<Unit>>
    suspend fun runSync(): Flow<Result<Unit>>
    suspend fun resetData(full: Boolean): Result<Unit>
    suspend fun resetAll()
    fun writeDiagnostics(writer: LogWriter)

    // Settings
    suspend fun cycleThemeMode()
    suspend fun awaitLanguageReady(): StateFlow<ThemeMode>
    suspend fun refreshSilentMode(): StateFlow<Boolean>
    suspend fun setSilentMode(enabled: Boolean): Result<Unit>
    suspend fun getFlagForKey(key: String): Boolean
    suspend fun getBooleanSetting(key: String, default: Boolean): Boolean
    suspend fun saveBooleanSetting(key: String, value: Boolean)
    suspend fun getStringOrDefault(key: String, default: String): String
    suspend fun saveStringSetting(key: String, value: String)
    fun getSettingsFlow(): Flow<Map<String, Any?>>

    // Languages, decks and files
    suspend fun saveAccount(language: Language): Result<Unit>
    suspend fun saveThemeSetting(language: Language): Result<Unit>
    fun observeLanguage(language: String): Flow<Result<String>>
    fun observeLocale(): Flow<Result<Language>>
    fun observeAccounts(): Flow<Result<Map<Language, List<Deck>>>>
    suspend fun observeAccountsOnChange(): Flow<Any>
    suspend fun checkMultipleAccounts(): Result<Map<String, Boolean>>
    suspend fun hasMultipleAccountsForLastLanguage(): Result<Boolean>
    suspend fun loadAccountFile(fileId: String): Result<EncodedFile>
}
