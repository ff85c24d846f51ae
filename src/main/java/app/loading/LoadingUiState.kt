package app.loading

/**
 * All false means loading is still in progress; nothing navigates.
 * StartupViewModel only sets these flags to true, never back.
 */
data class LoadingUiState(
    val goToLogin: Boolean = false,
    val goToBeldeRia: Boolean = false,
    val goToHome: Boolean = false,
    /** The core did not come up (15 s, or a failure): the error screen, whose retry checks again. */
    val goToSomethingWrong: Boolean = false,
)
