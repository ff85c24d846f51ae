package app.loading

/**
 * StartupViewModel only sets these flags to true, never back.
 */
internal data class LoadingUiState(
    val goToLogin: Boolean = false,
    val goToBeldeRia: Boolean = false,
    val goToHome: Boolean = false,
)
