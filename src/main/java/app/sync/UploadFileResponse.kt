/*
 * Serializable response holding a single path string, registered under its own serial name.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("io.rendalia.srscore.UploadFileResponse")
data class UploadFileResponse(val filePath:String)
