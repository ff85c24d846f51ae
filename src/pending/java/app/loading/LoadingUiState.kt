package app.loading

/**
 * All false means loading is still in progress; nothing navigates.
 */
data class LoadingUiState(
    val goToLogin: Boolean = false,
    val goToBeldeRia: Boolean = false,
    val goToHome: Boolean = false,
)
