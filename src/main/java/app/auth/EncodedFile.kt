/*
 * Immutable value holding a file identifier, its Base64-encoded content and content type.
 */
package app.auth

data class EncodedFile(
    val fileId: String,
    val fileBase64: String,
    val contentType: String,
) {
    override fun toString(): String {
        return "RendaliaFile(fileId=$fileId, fileBase64=$fileBase64, contentType=$contentType)"
    }
}
