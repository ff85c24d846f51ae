/*
 * Describes everything the SRS home screen shows at one moment. That covers the signed-in user and
 * languages, download progress, dialogs, side navigation and navigation triggers. Every property
 * has a default, so SrsHomeUiState() is a complete starting state. Any change can be written as a
 * copy that names only the fields that differ. As a data class, its equals compares every field,
 * including the contents of the maps and lists.
 */
package app.srs.home

import app.resources.SheetValue
import app.user.Language
import app.user.User
import app.sync.WordEntry

/**
 * Text and collections default to empty or null and flags to false. bottomSheetLevel holds the
 * sheet value in its toString form, so it must be compared with strings such as
 * SheetValue.Hidden.toString() rather than with the value itself. Both the current and the
 * previous side navigation selections start at MenuAction.MEMORY.
 */
data class SrsHomeUiState(
    val user: User? = null,
    val error: String? = null,
    val targetLanguage: Language? = null,
    val targetWordList: WordEntry? = null,
    val targetWordCount: Int = 0,
    val supportedLanguages: List<*>? = null,
    val languagesInstallationStatus: MutableMap<String, LanguageInstallationStatus?>? = null,
    val wordLists: Map<*, Number> = emptyMap<Any?, Number>(),
    val downloadStatus: DownloadStatus = DownloadStatus.DOWNLOAD_DISABLE,
    val downloadSize: Long = 0,
    val silentModeSettingsEnabled: Boolean = false,
    val shouldSilenceAudio: Boolean = false,
    val showUnsavedChangesConfirmationDialog: Boolean = false,
    val showOfflineDisableConfirmationDialog: Boolean = false,
    val trackLoginSuccess: Boolean = false,
    val bottomSheetLevel: String = SheetValue.Hidden.toString(),
    val goToSomethingWentWrongScreen: Boolean = false,
    val goToLanguageInstallationScreen: String? = null,
    val updateSrsLanguage: Language? = null,
    val signedOut: Boolean = false,
    val srsBackMessage: String = "",
    val referralLink: String = "",
    val sideNavSelectedOption: MenuAction = MenuAction.MEMORY,
    val previousNavSelectedOption: MenuAction = MenuAction.MEMORY,
    val isCreatingCard: Boolean = false,
    val showOCR: Boolean = false,
    val showYT: Boolean = false,
    val isAccountBottomSheetOpen: Boolean = false,
    val isSideNavShown: Boolean = false,
    val isAppOpenedWithPictureToShare: Boolean = false,
    val isMMDoneInitialLoading: Boolean = false,
    val lastAudioFileIdPlaying: String? = null,
    val isSideNavLangExpanded: Boolean = false,
    val shouldShowCriticalAlert: Boolean = false,
    val criticalAlertTitle: String = "",
    val criticalAlertText: String = "",
    // Set by the collectors and loaders beside the view model (CountsCombiner, ErrorCollector...).
    val isSrsPending: Boolean = false,
    val isDownloadPaused: Boolean = false,
    val isOfflineExpired: Boolean = false,
    val selectedLanguage: Language? = null,
    val count: Int = 0,
    val counts: Map<Language, Int> = emptyMap(),
    val errorMessage: String? = null,
    val isLoading: Boolean = false,
    val resultText: String = "",
    val message: String? = null,
    val isLoaded: Boolean = false,
)
