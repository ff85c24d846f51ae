/*
 * Holds translated text with its detected source language, read from JSON keys matching the
 * property names.
 */
package cloudservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.cloudService.DeeplResponse")
data class DeeplResponse(val text: String, val detectedSourceLang: String)
