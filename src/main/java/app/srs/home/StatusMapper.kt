/*
 * Replaces DOWNLOADING with NO_INTERNET_CONNECTION while the network is unavailable; every other
 * status passes through unchanged.
 */
package app.srs.home

class StatusMapper {
    fun mapStatus(status: DownloadStatus, isNetworkAvailable: Boolean): DownloadStatus {
        return when {
            !isNetworkAvailable && status == DownloadStatus.DOWNLOADING -> DownloadStatus.NO_INTERNET_CONNECTION
            else -> status
        }
    }
}
