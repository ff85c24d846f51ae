/*
 * Serializable translation result whose four string fields all default to empty, so input lacking
 * any key still decodes.
 */
package cloudservice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.cloudService.ProcessedDeeplResponse")
data class ProcessedDeeplResponse(
    val text: String = "",
    val detectedSourceLang: String = "",
    val actuallyUsedTranslator: String = "",
    val error: String = ""
)
