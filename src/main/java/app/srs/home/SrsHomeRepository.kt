package app.srs.home

import app.auth.AuthRepository
import app.auth.EncodedFile
import app.auth.ThemeMode
import app.core.AppLogger
import app.sync.Deck
import app.user.Language
import app.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

// The names the SRS home screen (SrsHomeViewModel, its collectors and loaders, ThemeViewModel)
// calls the account repository by, each on the AuthRepository member that does that job.

/** Messages of the account: the subscription refresh results. */
val AuthRepository.messageFlow: Flow<Result<Unit>> get() = observeNotifications()
val AuthRepository.notifications: Flow<Result<Unit>> get() = observeNotifications()

/** The language the user studies (the last one chosen), null when it cannot be read. */
val AuthRepository.currentLanguage: Flow<Language?> get() = observeLocale().map { it.getOrNull() }
fun AuthRepository.getSelectedLanguage(): Flow<Result<Language>> = observeLocale()

/** The language's name, for the side navigation. */
val AuthRepository.languageState: Flow<Result<String>> get() = observeLocale().map { r -> r.map { it.name } }

val AuthRepository.silentModeFlow: Flow<Boolean> get() = flow { emitAll(refreshSilentMode()) }
val AuthRepository.silentState: Flow<Boolean> get() = silentModeFlow
fun AuthRepository.silentModeUpdates(): Flow<Boolean> = silentModeFlow
/** Stores the silent-mode setting; whether audio is silenced now is the screen state's (shouldSilenceAudio). */
suspend fun AuthRepository.setSilentMode(enabled: Boolean, shouldSilence: Boolean): Result<Unit> = setSilentMode(enabled)

val AuthRepository.settingsFlow: Flow<Map<String, Any?>> get() = getSettingsFlow()
val AuthRepository.updates: Flow<Boolean> get() = observeStatus()

/** The decks of each language, again after every change of the core's data. */
val AuthRepository.events: Flow<Any> get() = flow { emitAll(observeAccountsOnChange()) }
val AuthRepository.sideNavState: Flow<Result<Map<Language, List<Deck>>>> get() = observeAccounts()
suspend fun AuthRepository.loadSideNav() = observeAccounts().first()
suspend fun AuthRepository.observeLanguageChanges() = observeAccountsOnChange().collect { }

/** How many entries the core holds for a language (a Language or its code). */
fun AuthRepository.wordCount(language: Any?): Flow<Result<Long>> = observeAccounts().map { result ->
    result.map { lists ->
        val code = (language as? Language)?.code ?: language
        (lists.entries.firstOrNull { it.key.code == code }?.value?.size ?: 0).toLong()
    }
}
fun AuthRepository.getWordCount(code: String): Flow<Result<Long>> = wordCount(code)

suspend fun AuthRepository.themeModeUpdates(): StateFlow<ThemeMode> = awaitLanguageReady()
suspend fun AuthRepository.observeTheme(): StateFlow<ThemeMode> = awaitLanguageReady()

fun AuthRepository.accountUpdates(): Flow<Result<User>> = observeAccountState()
suspend fun AuthRepository.loadData(): Flow<Result<User>> = observeAccountData()
suspend fun AuthRepository.refreshSession() = checkDeviceStatus()

/** Installed languages by code: the ones the core holds data for. */
suspend fun AuthRepository.languagesInstallationStatus(): Result<MutableMap<String, LanguageInstallationStatus?>> =
    checkMultipleAccounts().map { it.toMutableMap<String, LanguageInstallationStatus?>() }
suspend fun AuthRepository.checkCache(): Result<Boolean> = hasMultipleAccountsForLastLanguage()

/** Syncs the core's data; a failure (offline expiry, clock rewind) comes back as the result. */
suspend fun AuthRepository.syncUpdates(): Flow<Result<Unit>> = runSync()
suspend fun AuthRepository.refresh(immediate: Boolean) = runSync().collect { }

/** Makes [language] (by default the last one chosen) the studied language and reloads its data. */
suspend fun AuthRepository.loadLanguage(language: Language?) =
    saveAccount(language ?: observeLocale().first().getOrThrow())
suspend fun AuthRepository.importLanguage(language: Language) = saveAccount(language)
suspend fun AuthRepository.downloadLanguage(language: Language) = saveThemeSetting(language)

suspend fun AuthRepository.getBoolean(key: String, default: Boolean) = getBooleanSetting(key, default)
suspend fun AuthRepository.setBoolean(key: String, value: Boolean) = saveBooleanSetting(key, value)
suspend fun AuthRepository.getString(key: String, default: String) = getStringOrDefault(key, default)
suspend fun AuthRepository.setString(key: String, value: String) = saveStringSetting(key, value)
suspend fun AuthRepository.setAutoDownload(enabled: Boolean) = saveBooleanSetting("autoDownload", enabled)
suspend fun AuthRepository.setUseExternalIntent(enabled: Boolean) = saveBooleanSetting("useExternalIntent", enabled)

/** An audio file of the study page, by its file id. */
suspend fun AuthRepository.fetchSrsData(fileId: String?): Result<EncodedFile> = loadAccountFile(fileId ?: "")

/** Feedback goes to the app's log. */
fun AuthRepository.sendFeedback(data: String) = AppLogger.log(data)
