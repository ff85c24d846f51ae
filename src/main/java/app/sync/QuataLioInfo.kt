/*
 * Immutable data record holding id, name, description, source language, url, type, version and
 * installationFinished.
 */
package app.sync

data class QuataLioInfo (
    val id: Long,
    val name: String,
    val description: String,
    val languageSrc: String,
    val url: String,
    val type: Long,
    val version: Long,
    val installationFinished: Long,
)
