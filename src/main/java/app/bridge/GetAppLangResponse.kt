/*
 * Builds a GET_APP_LANG event with the language code in single quotes.
 */
package app.bridge

internal class GetAppLangResponse(
    langCode: String
) : BridgeEvent(
    "GET_APP_LANG",
    """{ lang: '$langCode' }"""
)
