package quatalio

import app.sync.QuataLioInfo as SyncQuataLioInfo

/**
 * Converts [SyncQuataLioInfo] to [QuataLioInfo].
 */
fun SyncQuataLioInfo.toResourceSummary(): QuataLioInfo {
    val currentId = this.id.toString()

    // Throws NoSuchElementException when no QuataLioType has this value.
    val type = QuataLioType.entries.first { it.value.toLong() == this.type }

    // The resource counts as installed only when installationFinished is positive.
    return QuataLioInfo(
        currentId,
        this.name,
        type,
        this.languageSrc,
        this.url,
        this.version.toInt(),
        this.description,
        installationFinished = this.installationFinished > 0,
    )
}
