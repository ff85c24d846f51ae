package app.srs.home

/** State of the language data download, shown beside the Memory entry (NavStatusIndicator). */
enum class DownloadStatus {
    DOWNLOAD_DISABLE, NO_INTERNET_CONNECTION, DOWNLOAD_COMPLETE, DOWNLOADING
}

/** Whether a language's data is installed (SrsHomeUiState.languagesInstallationStatus, by code). */
typealias LanguageInstallationStatus = Boolean

/** An image picked for OCR (SideNav's onSelectImage). */
typealias ImageRequest = android.net.Uri
