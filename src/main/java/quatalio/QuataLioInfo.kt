/*
 * Serializable metadata describing a QuataLio source; decoding needs only name, type and
 * languageSrc.
 */
package quatalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted keys decode to their defaults, e.g. version 1 and installationFinished false.
 */
@Serializable
@SerialName("io.rendalia.srscore.quataLio.QuataLioInfo")
data class QuataLioInfo(
        val id: String = "",
        val name: String,
        val type: QuataLioType,
        val languageSrc: String,
        val url: String = "",
        val version: Int = 1,
        val description: String = "",
        val installationFinished: Boolean = false,
        val tagName: String = "",
    )
