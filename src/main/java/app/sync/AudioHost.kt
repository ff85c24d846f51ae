/*
 * Holds serializable settings for requesting audio from a host. Every field except host has a
 * default. The backup field can nest another AudioHost, so hosts can form a chain of fallbacks.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name stays fixed apart from the Kotlin package, so serialized data still decodes if
 * this class moves.
 */
@Serializable
@SerialName("io.rendalia.srscore.AudioHost")
data class AudioHost(
    val host: String,
    val pathSegments: List<String>? = null,
    val queryParams: Map<String, String>? = null,
    val sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS: Boolean = false,
    val timeoutMillis: Long? = null,
    val httpMethod: String = "GET",
    val removeElementIfNoSourceProvided: Boolean = true,
    val skipSourceIfOptionalParameterNotProvided: Boolean = false,
    val limitToLanguages: List<String>? = null,
    val backup: AudioHost? = null,
    val skipBackupOnHttpStatusCodes: List<Int>? = null,
    val filters: Map<String, LanguageFilter>? = null,
) {
    companion object
}
