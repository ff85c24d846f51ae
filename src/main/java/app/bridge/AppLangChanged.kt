/*
 * Wraps a language code in an APP_LANG_CHANGED bridge event payload.
 */
package app.bridge

class AppLangChanged(langCode: String) : BridgeEvent(
    code = "APP_LANG_CHANGED", payload = """{ lang: '$langCode' }"""
)
