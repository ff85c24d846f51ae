/*
 * Holds the SRS home screen's state in one MutableStateFlow and changes it from repository flows
 * and from calls made by the UI. On construction, init starts many coroutines in viewModelScope.
 * Several collect with empty bodies, which only keeps those flows collected. The others pass
 * language, ringer mode, theme mode, account results and installation status into the state. Most
 * UI setters copy a value into the state, and some also launch a repository write so the choice is
 * stored under a string or boolean key. Delayed refreshes go through two job fields, and each new
 * call cancels the pending job before starting its own.
 */
package app.srs.home

import android.content.res.AssetManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthRepository
import app.auth.ThemeMode
import app.bridge.SrsApiHandler
import app.sync.CoreScope
import app.core.AppLogger
import app.core.RingerModeMonitor
import app.core.SharedContentState
import io.sentry.IScope
import io.sentry.Sentry
import io.sentry.protocol.User as SentryUser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import co.touchlab.kermit.Logger
import app.resources.SheetValue
import app.user.Language
import app.user.User

/**
 * Every coroutine this class launches runs in viewModelScope, so all of them are cancelled when
 * the view model is cleared.
 */
class SrsHomeViewModel(
    val srsApiHandler: SrsApiHandler,
    val externalIntentHandler: SharedContentState,
    internal val repository: AuthRepository,
    private val silentMode: RingerModeMonitor,
    internal val assetManager: AssetManager
) : ViewModel() {

    internal val uiState = MutableStateFlow(SrsHomeUiState())
    /**
     * This is the same object as uiState, typed read-only, so readers see each update at once but
     * cannot write.
     */
    val uiStateFlow: StateFlow<SrsHomeUiState> = uiState
    /**
     * Starts as AUTOMATIC and is then overwritten by every theme mode forwarded through emitAll in
     * init.
     */
    val autoMode = MutableStateFlow(ThemeMode.AUTOMATIC)
    val logger = Logger(CoreScope.loggerConfig(), "SrsHomeViewModel")

    /**
     * Holds the pending delayed auto-download write, so that a later scheduleSilentRefresh call
     * can cancel it; it is null until the first call.
     */
    private var refreshJob: Job? = null
    /**
     * Holds the pending delayed refresh, so that a later scheduleRefresh call can cancel it before
     * its delay ends.
     */
    private var pollJob: Job? = null
    /**
     * Each call replaces srsBackMessage, so only the latest message is kept.
     */
    val messageSink: (String) -> Unit = { msg -> uiState.update { it.copy(srsBackMessage = msg) } }

    init {
        observeSilentState()
        observeRepositoryUpdates()
        observeRepositoryState()

        viewModelScope.launch {
            // The empty body discards every value; the collection only keeps the flow active for
            // the view model's lifetime.
            repository.messageFlow.collect { }
        }

        viewModelScope.launch {
            // Each emitted language starts another IO coroutine through loadLanguage, and the
            // coroutines do not cancel one another.
            repository.currentLanguage.collect { lang -> loadLanguage(lang) }
        }

        viewModelScope.launch {
            silentMode.ringerMode.collect(BoolCollector(this@SrsHomeViewModel))
        }

        viewModelScope.launch {
            // The nested combine emits only after all three flows have emitted at least once, then
            // on every later emission; the results are discarded.
            combine(
                combine(repository.silentModeFlow, repository.settingsFlow) { first, second -> first to second },
                repository.events
            ) { pair, event -> pair to event }.collect { }
        }

        viewModelScope.launch {
            repository.silentModeUpdates().collect { }
        }

        viewModelScope.launch {
            autoMode.emitAll(repository.themeModeUpdates())
        }

        viewModelScope.launch(Dispatchers.IO) {
            // Called with no argument, so the repository receives a null language on this first
            // load.
            loadLanguage()
        }

        viewModelScope.launch {
            repository.accountUpdates().collect(ResultCollector(this@SrsHomeViewModel))
        }

        viewModelScope.launch(Dispatchers.IO) {
            val installationStatus = repository.languagesInstallationStatus()
            // A failed status lookup stores null here, so isLanguageEnabled is false until a later
            // lookup succeeds.
            uiState.update { it.copy(languagesInstallationStatus = installationStatus.getOrNull()) }
        }

        // Shared flow: collects for the lifetime of the scope
        viewModelScope.launch {
            repository.events.collect { }
        }

        viewModelScope.launch {
            repository.notifications.collect { }
        }

        viewModelScope.launch {
            repository.syncUpdates().collect { }
        }
    }

    private fun observeRepositoryUpdates() {
        viewModelScope.launch {
            // The onEach action is empty, so collecting this flow has no effect on state.
            repository.updates.onEach { }.collect { }
        }
    }

    /**
     * Each call launches another collector. Because selectLanguage calls this again, the
     * collectors started earlier keep running alongside the new one.
     */
    internal fun observeRepositoryState() {
        viewModelScope.launch {
            // The pairs are built in two steps, and transform passes its own FlowCollector (this)
            // on, so whatever the combiners emit reaches CountsUpdater.
            repository.sideNavState
                .combine(repository.getSelectedLanguage()) { first, second -> first to second }
                .combine(repository.languageState) { pair, languageState -> pair to languageState }
                .transform { (pair, languageState) ->
                    CountsCombiner(this@SrsHomeViewModel).combineCounts({ LanguageStateCollector(this@SrsHomeViewModel)
                        .collectLanguage(this, it, languageState) }, pair.first, pair.second)
                }
                .collect(CountsUpdater(this@SrsHomeViewModel))
        }
    }

    /**
     * Reads imageUri's value at the moment of the call; it does not observe later changes.
     */
    private fun isExternalIntentAvailable(): Boolean = externalIntentHandler.imageUri.value != null

    private fun isLanguageEnabled(language: Language): Boolean {
        // A language counts as not installed unless the installation status has loaded
        // and has an entry for this language code.
        val statuses = uiStateFlow.value.languagesInstallationStatus ?: return false
        return statuses[language.code] ?: false
    }

    /**
     * Only the EXPIRED tier counts as expired.
     */
    internal fun isExpired(user: User): Boolean = user.plan == User.PlanTier.EXPIRED

    fun refreshSrs(immediate: Boolean = true) {
        // Nothing cancels these launches, so several refreshes can run at the same time.
        viewModelScope.launch { repository.refresh(immediate) }
    }

    private fun loadLanguage(language: Language? = null) {
        viewModelScope.launch(Dispatchers.IO) { repository.loadLanguage(language) }
    }

    suspend fun fetchSrsData(
        userMessage: String?,
        showLoading: Boolean = false,
        silent: Boolean = false,
    ) : String {
        // A null message is formatted as an empty string, and the formatting runs off the main
        // thread.
        return withContext(Dispatchers.IO) { TextFormatter(userMessage ?: "", showLoading, silent).formatText(this) }
    }

    private fun applyMemoryOption() {
        viewModelScope.launch {
            // The keys are read once, when the coroutine starts.
            val wordListIds = uiStateFlow.value.wordLists.keys
            if (wordListIds.isEmpty()) return@launch
            val counts = coroutineScope {
                // associateWith queries the ids one after another. An id whose flow emits nothing
                // or whose Result failed gets 0; for example, keys {a, b} with a failing give
                // {a=0, b=count}.
                wordListIds.associateWith { id -> repository.wordCount(id).firstOrNull()?.getOrNull() ?: 0L }
            }
            // The whole map is replaced, so ids added to wordLists while the counts ran do not
            // survive this update.
            uiState.update { it.copy(wordLists = counts) }
        }
    }

    private fun applyOcrOption() {
        // With no target language, the method returns without launching anything.
        val language = uiStateFlow.value.targetLanguage ?: return
        viewModelScope.launch {
            val wordCount = repository.wordCount(language.code).firstOrNull()
            // A missing emission or a failed Result leaves the count at 0.
            val count = wordCount?.getOrNull()?.toInt() ?: 0
            uiState.update { it.copy(targetWordCount = count) }
        }
    }

    internal fun reportError(msg: String) {
        AppLogger.log(msg)
        Sentry.setUser(SentryUser().apply { id = msg })
    }

    private fun configureSentry() {
        AppLogger.log("")
        // Clears the user on the current Sentry scope, so events sent afterward carry no user.
        Sentry.configureScope { clearSentryScope(it) }
    }

    private fun clearSentryScope(scope: IScope) { scope.user = null }

    private fun currentSentDate(): String {
        val date = Date()
        // The fixed English locale keeps day and month names the same whatever the device language
        // is.
        val df = SimpleDateFormat("EEEE, dd MMM, yyyy, HH:mm:ss z", Locale.ENGLISH)
        df.timeZone = TimeZone.getTimeZone("JST")
        return df.format(date)
    }

    private fun observeSilentState() {
        viewModelScope.launch {
            repository.silentState.onEach { }.collect { }
        }
    }

    fun observeJustLoggedIn() {
        viewModelScope.launch {
            val justLoggedIn = repository.getBoolean("justLoggedIn", false)
            val bottomSheetLevel = repository.getString("bottomSheetLevel", SheetValue.Hidden.toString())

            val sideNav = repository.getString("sideNavSelectedOption", MenuAction.MEMORY.toString())
            uiState.update {
                it.copy(
                    bottomSheetLevel = bottomSheetLevel,
                    sideNavSelectedOption = MenuAction.valueOf(sideNav),
                    isAppOpenedWithPictureToShare = isExternalIntentAvailable(),
                )
            }

            // The flag is reset after trackLoginSuccess is set, so a login is reported only once.
            if (justLoggedIn) {
                uiState.update { it.copy(trackLoginSuccess = true) }
                repository.setBoolean("justLoggedIn", false)
            }
        }
    }

    fun observeSideNavOption() {
        viewModelScope.launch {
            // A shared picture takes precedence over the stored option and opens OCR capture.
            val sideNavSelectedOption = if (isExternalIntentAvailable()) {
                MenuAction.OCR_CAPTURE.toString()
            } else {
                repository.getString("sideNavSelectedOption", MenuAction.MEMORY.toString())
            }
            uiState.update {
                it.copy(
                    sideNavSelectedOption = MenuAction.valueOf(sideNavSelectedOption),
                    isAppOpenedWithPictureToShare = isExternalIntentAvailable(),
                    isMMDoneInitialLoading = true
                )
            }
        }
    }

    /**
     * A failed Result gives null.
     */
    suspend fun fetchSrsDataSuspend(text: String?): Any? = repository.fetchSrsData(text).getOrNull()

    fun selectOcrOption(selectedOption: MenuAction) {
        val userUiState = uiState.value
        // Only capture options are persisted; the other options change only the in-memory state.
        if (selectedOption.isCapture()) {
            viewModelScope.launch {
                repository.setString("sideNavSelectedOption", selectedOption.toString())
            }
        }

        val showOcr = selectedOption == MenuAction.OCR_SELECT || selectedOption == MenuAction.OCR_CAPTURE
        val showYt = selectedOption == MenuAction.YOUTUBE

        // Built from the snapshot taken on entry. For example, MEMORY then YOUTUBE gives showYT
        // true, showOCR false, isCreatingCard false, and previousNavSelectedOption MEMORY.
        uiState.value = userUiState.copy(
            sideNavSelectedOption = selectedOption,
            previousNavSelectedOption = userUiState.sideNavSelectedOption,
            isCreatingCard = if (showOcr || showYt) false else userUiState.isCreatingCard,
            showOCR = showOcr,
            showYT = showYt
        )
    }

    fun sendFeedback(userMessage: String) {
        // trimIndent runs after interpolation. A multi-line message whose later lines start at
        // column 0 makes the common indent zero, so the fixed lines keep their leading spaces.
        val data = """
            $userMessage
            Client: Android
            Client version: 2379 | v1.61.1
            Core version: 20.83.1
            Sent date: ${currentSentDate()}
            """.trimIndent()
        viewModelScope.launch { repository.sendFeedback(data) }
    }

    fun setBottomSheetLevel(bottomSheetLevel: SheetValue) {
        val updatedBottomSheetLevel = bottomSheetLevel.toString()
        // The state changes at once, while the stored value is written later in a coroutine.
        uiState.update { it.copy(bottomSheetLevel = updatedBottomSheetLevel) }
        viewModelScope.launch {
            repository.setString("bottomSheetLevel", updatedBottomSheetLevel)
        }
    }

    fun setStatusText(text: String) { uiState.update { it.copy(criticalAlertText = text) } }
    fun setTitleText(title: String) { uiState.update { it.copy(criticalAlertTitle = title) } }

    fun scheduleRefresh(immediate: Boolean, delayMs: Long = 500L) {
        // Works as a debounce: with the default 500 ms, calls at 0 and 300 ms give one refresh at
        // about 800 ms. A refresh already started by refreshSrs is not stopped by this cancel.
        pollJob?.cancel()
        pollJob = viewModelScope.launch { delay(delayMs); refreshSrs(immediate) }
    }

    fun setSelectedTab(tab: String?) { uiState.update { it.copy(lastAudioFileIdPlaying = tab) } }
    fun setSilentMode(enabled: Boolean, shouldSilence: Boolean = false) {
        viewModelScope.launch { repository.setSilentMode(enabled, shouldSilence) }
    }
    fun scheduleSilentRefresh(immediate: Boolean, delayMs: Long = 0L) {
        // Same pattern as scheduleRefresh, except that the default delay is zero.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch { delay(delayMs) ; repository.setAutoDownload(immediate) }
    }

    fun setUseExternalIntent(enabled: Boolean) {
        viewModelScope.launch { repository.setUseExternalIntent(enabled) }
    }

    fun selectLanguage(language: Language) {
        viewModelScope.launch(Dispatchers.IO) {
            // A language whose installation status is missing or not yet loaded goes to the
            // installation screen, and nothing is downloaded.
            if (!isLanguageEnabled(language)) {
                uiState.update { it.copy(goToLanguageInstallationScreen = language.code) }
                return@launch
            }
            // The state changes only after the download call returns.
            repository.downloadLanguage(language)
            uiState.update { it.copy(targetLanguage = language, updateSrsLanguage = language) }
            // Starts another state collector for the newly selected language.
            observeRepositoryState()
            loadLanguage(language)
        }
    }

    fun setLoading(loading: Boolean) { uiState.update { it.copy(isAccountBottomSheetOpen = loading) } }
    fun setError(error: Boolean) { uiState.update { it.copy(isMMDoneInitialLoading = error) } }
    fun setDismissed(dismissed: Boolean) { uiState.update { it.copy(shouldShowCriticalAlert = dismissed) } }
    fun setConnected(connected: Boolean) {
        uiState.update { it.copy(isSideNavShown = connected) }
        // Only the true case refreshes targetWordCount.
        if (connected) {
            applyOcrOption()
        }
    }
    fun setExpanded(expanded: Boolean) {
        uiState.update { it.copy(isSideNavLangExpanded = expanded) }
        // Only expanding recounts the word lists; collapsing just stores the flag.
        if (expanded) {
            applyMemoryOption()
        }
    }
    fun loadSideNav() { viewModelScope.launch { repository.loadSideNav() } }
    fun observeLanguageChanges() { viewModelScope.launch { repository.observeLanguageChanges() } }

    fun clearErrorState() { uiState.update { it.copy(showOfflineDisableConfirmationDialog = false) } }
    fun clearLoadingState() { uiState.update { it.copy(showUnsavedChangesConfirmationDialog = false) } }

    // The names the collectors and jobs beside this view model use.
    fun setEnabled(enabled: Boolean) = scheduleRefresh(enabled)
    fun scheduleReload(immediate: Boolean) = scheduleRefresh(immediate)
    /**
     * Prefers selectedLanguage and falls back to targetLanguage; if both are null,
     * updateSrsLanguage becomes null.
     */
    fun updateSrsLanguage() { uiState.update { it.copy(updateSrsLanguage = it.selectedLanguage ?: it.targetLanguage) } }

    /** Counts per language for the side navigation, with the language studied (CountsCombiner). */
    fun loadCounts() {
        // Runs once on IO with the current values of both flows and discards anything the combiner
        // emits, unlike the long-running chain in observeRepositoryState.
        viewModelScope.launch(Dispatchers.IO) {
            CountsCombiner(this@SrsHomeViewModel).combineCounts(
                FlowCollector { }, repository.sideNavState.first(), repository.getSelectedLanguage().first()
            )
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // first waits for one emission. If the flow completes without emitting, first throws
            // NoSuchElementException and signedOut stays false.
            repository.signOut().first()
            uiState.update { it.copy(signedOut = true) }
        }
    }

    fun cycleTheme() { viewModelScope.launch { repository.cycleThemeMode() } }

    companion object
}
