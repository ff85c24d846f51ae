package app.srs.home

/** The side navigation's entries; the selected one is kept in SrsHomeUiState.sideNavSelectedOption. */
enum class MenuAction {
    MEMORY, OCR_CAPTURE, OCR_SELECT, YOUTUBE, DICTIONARY, DICTIONARY_SETTINGS, CLIPBOARD, ADD_COURSE,
    ACCOUNT, USER_GUIDE, FEEDBACK, THEME, LOGOUT;

    /** The two OCR entries, which take a picture (camera or photo picker) before showing anything. */
    fun isCapture(): Boolean = this == OCR_CAPTURE || this == OCR_SELECT
}

/** The side navigation's option as SideNav names it. */
typealias StudyMode = MenuAction
