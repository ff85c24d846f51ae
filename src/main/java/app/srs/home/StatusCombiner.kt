/*
 * Reduces an auto-download result and an all-downloaded result to one DownloadStatus, counting a
 * failed result as not true.
 */
package app.srs.home

class StatusCombiner {
    fun combineStatuses(
        autoDownloadResult: Result<Boolean>,
        allDownloadedResult: Result<Boolean>
    ): DownloadStatus {
        val autoDownload = autoDownloadResult.getOrNull()
        val allDownloaded = allDownloadedResult.getOrNull()

        // Only an auto-download value of true gets past DOWNLOAD_DISABLE; for example, auto true
        // with all-downloaded failed gives DOWNLOADING, and auto failed gives DOWNLOAD_DISABLE.
        return if (autoDownload == true) {
            if (allDownloaded == true) DownloadStatus.DOWNLOAD_COMPLETE else DownloadStatus.DOWNLOADING
        } else {
            DownloadStatus.DOWNLOAD_DISABLE
        }
    }
}
