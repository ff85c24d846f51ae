/*
 * Carries a WEB_ACTION payload string as-is, with no decoding.
 */
package app.bridge

internal class WebActionMessage(payload: String) : AppMessage("WEB_ACTION", payload)
