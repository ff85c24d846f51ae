/*
 * Answers a paste request with its id and escaped, double-quoted content.
 */
package app.bridge

class PasteResponse(private val id: String, private val content: String) : BridgeEvent(
    code = "PASTE_RESPONSE", payload = """{ id: "$id", content: "${escapeForJs(content)}" }"""
)
