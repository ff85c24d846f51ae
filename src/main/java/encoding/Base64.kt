package encoding

/** Standard Base64 (RFC 4648) text to bytes. */
fun decodeBase64(text: String): ByteArray = java.util.Base64.getDecoder().decode(text)
