/*
 * Builds the scrolling body of the side navigation card: an optional alert, the language panel,
 * the content and OCR rows, a divider and then the settings and logout rows. Each menu row reports
 * its choice by passing a MenuAction to onMenuAction, and the memory and logout rows also call
 * dismiss on dialogState. The two OCR buttons go through activity result launchers, and their
 * callbacks forward a Uri only when the picker returns one or the camera reports success. All
 * inputs come in through the constructor, so the drawn state changes only when a new instance is
 * drawn. invoke and drawCardContent draw the same content inside the caller's column.
 */
package app.srs.home

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import app.auth.ThemeMode
import app.dialog.DismissCollector as DialogState
import app.theme.brandPrimaryLinearGradient
import app.user.Language
import app.webview.R
import java.io.File

/**
 * Holds a snapshot of the screen state plus the callbacks that report user choices. The only state
 * kept across recompositions is the scroll position and the two result launchers remembered in
 * drawCardContent. menuAction decides which row is drawn as selected by comparing it with that
 * row's own MenuAction.
 */
class SideNavCardContent(
    private val isAlertShown: Boolean,
    private val alertTitle: String,
    private val alertMessage: String,
    private val context: Context,
    private val languages: Map<Language, Int>,
    private val language: Language,
    private val selectedLanguageIndex: Int,
    private val onLanguageSelected: (Any) -> Unit,
    private val onLanguageClick: () -> Unit,
    private val isLoading: Boolean,
    private val menuAction: MenuAction,
    private val onMenuAction: (Any) -> Unit,
    private val dialogState: DialogState,
    private val themeMode: ThemeMode,
    private val downloadStatus: DownloadStatus,
    private val onOcrSelected: (android.net.Uri) -> Unit,
    private val onOcrCaptured: (android.net.Uri) -> Unit
) {
    /**
     * Opens the system photo picker limited to images. The chosen Uri, or null if the user backs
     * out, arrives in the pickImageLauncher callback set up in drawCardContent.
     */
    private fun pickImage(launcher: ActivityResultLauncher<PickVisualMediaRequest>) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun openDictionarySettings(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.DICTIONARY_SETTINGS)
    }

    private fun openAccount(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.ACCOUNT)
    }

    private fun openUserGuide(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.USER_GUIDE)
    }

    private fun openFeedback(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.FEEDBACK)
    }

    private fun openTheme(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.THEME)
    }

    private fun openAddCourse(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.ADD_COURSE)
    }

    /**
     * Reports LOGOUT first and then calls dismiss on dialogState. openMemory is the only other row
     * handler that also dismisses.
     */
    private fun logout(
        onMenuAction: (Any) -> Unit,
        dialogState: DialogState
    ) {
        onMenuAction(MenuAction.LOGOUT)
        dialogState.dismiss()
    }

    private fun openDictionary(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.DICTIONARY)
    }

    private fun openYoutube(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.YOUTUBE)
    }

    private fun openClipboard(onMenuAction: (Any) -> Unit) {
        onMenuAction(MenuAction.CLIPBOARD)
    }

    private fun openMemory(
        onMenuAction: (Any) -> Unit,
        dialogState: DialogState
    ) {
        onMenuAction(MenuAction.MEMORY)
        dialogState.dismiss()
    }

    /**
     * The picker gives null when nothing is chosen. In that case neither callback runs, so
     * OCR_SELECT is not reported and the previous selection stays highlighted.
     */
    private fun onOcrSelected(
        onMenuAction: (Any) -> Unit,
        onOcrSelected: (android.net.Uri) -> Unit,
        uri: android.net.Uri?
    ) {
        if (uri != null) {
            onMenuAction(MenuAction.OCR_SELECT)
            onOcrSelected(uri)
        }
    }

    /**
     * TakePicture only reports whether the camera wrote the photo, so the Uri here is the same
     * captureUri handed to launchCapture. On false nothing is reported and onOcrCaptured never
     * sees the file.
     */
    private fun onOcrCaptured(
        onMenuAction: (Any) -> Unit,
        onOcrCaptured: (android.net.Uri) -> Unit,
        uri: android.net.Uri,
        success: Boolean
    ) {
        if (success) {
            onMenuAction(MenuAction.OCR_CAPTURE)
            onOcrCaptured(uri)
        }
    }

    /**
     * Hands the camera the Uri it must write into; the result comes back as a Boolean to the
     * takePictureLauncher callback.
     */
    private fun launchCapture(
        launcher: ActivityResultLauncher<android.net.Uri>,
        uri: android.net.Uri
    ) {
        launcher.launch(uri)
    }

    // The language panel and the menu rows of SideNav.kt, under the names this card calls them by.
    @Composable
    private fun LanguageContent(
        languages: Map<Language, Int>,
        language: Language,
        selectedLanguageIndex: Int,
        onLanguageSelected: (Any) -> Unit,
        onLanguageClick: () -> Unit,
        isLoading: Boolean,
    ) = app.srs.home.LanguageContent(languages, language, selectedLanguageIndex, onLanguageSelected, onLanguageClick, isLoading)

    @Composable
    private fun NavButton(
        modifier: Modifier = Modifier,
        iconPainter: Painter,
        label: String,
        selected: Boolean = false,
        onClick: () -> Unit,
        content: (@Composable () -> Unit)? = null,
    ) = app.srs.home.NavButton(modifier, iconPainter, label, selected, onClick, content)

    /**
     * Lets a caller draw the card by calling the instance with its ColumnScope, as if it were a
     * composable lambda; the result is the same as calling drawCardContent.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        drawCardContent(cardScope)
    }

    @Composable
    fun drawCardContent(cardScope: ColumnScope) {
        with(cardScope) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(brandPrimaryLinearGradient())
            ) {
                // verticalScroll with a remembered state keeps the scroll offset across
                // recompositions. spacedBy puts 16dp between every child, including the alert when
                // it is shown.
                Column(
                    modifier = Modifier
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The alert is drawn at the top of the list only while isAlertShown is true;
                    // otherwise the language panel comes first.
                    if (isAlertShown) {
                        AlertContent(alertTitle, alertMessage, context)
                    }

                    LanguageContent(
                        languages = languages,
                        language = language,
                        selectedLanguageIndex = selectedLanguageIndex,
                        onLanguageSelected = onLanguageSelected,
                        onLanguageClick = onLanguageClick,
                        isLoading = isLoading
                    )

                    // The memory row is highlighted when menuAction is MEMORY. Its trailing slot
                    // draws a NavStatusIndicator built from the current menuAction and
                    // downloadStatus.
                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_memory),
                        label = stringResource(R.string.memory),
                        selected = menuAction == MenuAction.MEMORY,
                        onClick = { openMemory(onMenuAction, dialogState) },
                        content = {
                            NavStatusIndicator(
                                menuAction = menuAction,
                                downloadStatus = downloadStatus
                            ).invoke()
                        }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_add_course),
                        label = stringResource(R.string.add_course),
                        selected = menuAction == MenuAction.ADD_COURSE,
                        onClick = { openAddCourse(onMenuAction) }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_dictionary),
                        label = stringResource(R.string.dictionary),
                        selected = menuAction == MenuAction.DICTIONARY,
                        onClick = { openDictionary(onMenuAction) }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_youtube),
                        label = stringResource(R.string.youtube),
                        selected = menuAction == MenuAction.YOUTUBE,
                        onClick = { openYoutube(onMenuAction) }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_clipboard),
                        label = stringResource(R.string.clipboard),
                        selected = menuAction == MenuAction.CLIPBOARD,
                        onClick = { openClipboard(onMenuAction) }
                    )

                    // Both OCR buttons use weight(1f), so they split whatever width is left after
                    // the 8dp spacer equally.
                    Row {
                        // Launchers must be registered during composition rather than inside
                        // onClick. They are therefore created on every pass through this Row, and
                        // the click handlers below only call launch on them.
                        val pickImageLauncher = rememberLauncherForActivityResult(
                            ActivityResultContracts.PickVisualMedia()
                        ) { uri ->
                            onOcrSelected(onMenuAction, onOcrSelected, uri)
                        }

                        // The camera writes the photo into this file, shared through the app's FileProvider
                        val captureFile = File(context.filesDir, "user_capture")
                        // The authority is the package name plus ".provider". getUriForFile throws
                        // IllegalArgumentException when no provider with that authority covers the
                        // file's directory. The file name is fixed, so each capture writes into
                        // the same user_capture file and replaces the previous one.
                        val captureUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".provider",
                            captureFile
                        )
                        // A true result means the camera saved the photo to captureUri;
                        // onOcrCaptured then reports OCR_CAPTURE and passes that Uri on.
                        val takePictureLauncher = rememberLauncherForActivityResult(
                            ActivityResultContracts.TakePicture()
                        ) { success ->
                            onOcrCaptured(onMenuAction, onOcrCaptured, captureUri, success)
                        }

                        // Highlighted when menuAction is OCR_CAPTURE. Clicking starts the camera
                        // with captureUri as its output target.
                        NavButton(
                            modifier = Modifier.weight(1f),
                            iconPainter = painterResource(R.drawable.ic_ocr_capture),
                            label = stringResource(R.string.ocr_capture),
                            selected = menuAction == MenuAction.OCR_CAPTURE,
                            onClick = { launchCapture(takePictureLauncher, captureUri) }
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        // Highlighted when menuAction is OCR_SELECT. Clicking opens the image-only
                        // picker; a null result leaves everything unchanged.
                        NavButton(
                            modifier = Modifier.weight(1f),
                            iconPainter = painterResource(R.drawable.ic_ocr_select),
                            label = stringResource(R.string.ocr_select),
                            selected = menuAction == MenuAction.OCR_SELECT,
                            onClick = { pickImage(pickImageLauncher) }
                        )
                    }

                    // Separates the content rows above from the settings rows below; the line is
                    // primary colour at 35 percent alpha, inset 24dp on each side.
                    HorizontalDivider(
                        modifier = Modifier
                            .padding(horizontal = 24.dp)
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                    )

                    // The last row that passes selected; every row below it leaves selected at its
                    // default of false and is never highlighted, even when menuAction names it.
                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_dictionary_settings),
                        label = stringResource(R.string.dictionary_settings),
                        selected = menuAction == MenuAction.DICTIONARY_SETTINGS,
                        onClick = { openDictionarySettings(onMenuAction) }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_account),
                        label = stringResource(R.string.account),
                        onClick = { openAccount(onMenuAction) }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_user_guide),
                        label = stringResource(R.string.user_guide),
                        onClick = { openUserGuide(onMenuAction) }
                    )

                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_feedback),
                        label = stringResource(R.string.feedback),
                        onClick = { openFeedback(onMenuAction) }
                    )

                    // Both the icon and the trailing label follow the current themeMode, so the
                    // row shows the active mode rather than the one a click would switch to.
                    // Clicking only reports THEME; this class does not change themeMode itself.
                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(
                            when (themeMode) {
                                // Each theme mode picks its own drawable, for example DARK picks
                                // ic_theme_dark.
                                ThemeMode.AUTOMATIC -> R.drawable.ic_theme_automatic
                                ThemeMode.LIGHT -> R.drawable.ic_theme_light
                                ThemeMode.DARK -> R.drawable.ic_theme_dark
                            }
                        ),
                        label = stringResource(R.string.theme),
                        onClick = { openTheme(onMenuAction) },
                        content = {
                            NavIconContent(
                                icon =
                                    when (themeMode) {
                                        // NavIconContent takes the mode's string resource id
                                        // through its icon parameter, so the trailing slot names
                                        // the mode next to the Theme label.
                                        ThemeMode.AUTOMATIC -> R.string.theme_automatic
                                        ThemeMode.LIGHT -> R.string.theme_light
                                        ThemeMode.DARK -> R.string.theme_dark
                                    }
                            ).invoke()
                        }
                    )

                    // Logout reports LOGOUT and then dismisses dialogState, in the same order as
                    // the memory row.
                    NavButton(
                        modifier = Modifier.fillMaxWidth(),
                        iconPainter = painterResource(R.drawable.ic_logout),
                        label = stringResource(R.string.logout),
                        onClick = { logout(onMenuAction, dialogState) }
                    )
                }
            }
        }
    }
}
