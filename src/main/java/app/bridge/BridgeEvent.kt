/*
 * Builds events as JavaScript: each subclass fixes an event code, some with a namespace prefix,
 * and may attach a payload. The payload is written as a JavaScript object literal, often with
 * unquoted keys, so it is not strict JSON. toJsEvent turns code and payload into an Event or
 * CustomEvent constructor expression. escapeForJs escapes free text before it is placed inside a
 * quoted literal.
 */
package app.bridge

import app.model.ShowMMPayload

/**
 * code and payload are private, so toJsEvent is the only way a subclass's values leave the object.
 */
abstract class BridgeEvent @JvmOverloads constructor(private val code: String, private val payload: String? = null) {
    class OpenOcrSelect : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_OCR_SELECT")
    class OpenOcrCapture : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_OCR_CAPTURE")

    /**
     * Only fileName is escaped; the text, language and image strings are placed between double
     * quotes exactly as given.
     */
    class OcrSetText(
        base64EncodedText: String,
        langCode: String,
        imageBase64: String,
        fileName: String
    ) : BridgeEvent(
        code = "OCR_SET_TEXT",
        payload = """{ text: "$base64EncodedText", lang: "$langCode", image: "$imageBase64", fileName: "${escapeForJs(fileName)}" }"""
    )

    class OpenAppReview : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_APP_REVIEW")
    class AppSidebarOpened : BridgeEvent(code = "APP_SIDEBAR_OPENED")

    class LoginSuccess : BridgeEvent(code = "RENDALIA_APP_SRS::LOGIN_SUCCESS")

    class ChangeUserLanguage(private val language: String) : BridgeEvent(
        code = "RENDALIA_APP_SRS::CHANGE_USER_LANGUAGE", payload = """{ language: '$language' }"""
    )

    /**
     * The payload is used verbatim as the CustomEvent detail, so it must already be a valid
     * JavaScript expression; the same holds for MessageFromMm, DictionarySendCard and
     * DictionarySetToken.
     */
    class MessageToMm(payload: String) : BridgeEvent(code = "MESSAGE_TO_MM", payload = payload) {
        private fun parse(payload: String): ShowMMPayload? {
            return try {
                JsonConfig.json.decodeFromString<ShowMMPayload>(payload)
            } catch (_: Exception) {
                null
            }
        }

        private val parsed: ShowMMPayload? by lazy {
            parse(payload)
        }

    }

    class MessageFromMm(payload: String) : BridgeEvent(code = "MESSAGE_FROM_MM", payload = payload)
    /**
     * content is escaped and single-quoted and the flags print as true or false, so
     * ClipboardSetText("It's", true, false) gives { text: 'It\'s', willClear: true,
     * willSetReadMode: false }.
     */
    class ClipboardSetText(
        content: String, willClear: Boolean, willSetReadMode: Boolean
    ) : BridgeEvent(
        code = "RENDALIA_APP_SRS::CLIPBOARD_SET_TEXT",
        payload = """{ text: '${escapeForJs(content)}', willClear: $willClear, willSetReadMode: $willSetReadMode }"""
    )

    class AudioCompleted(fileId: String) : BridgeEvent(
        code = "RENDALIA_APP_SRS::AUDIO_COMPLETED", payload = """{ fileId: '$fileId' }"""
    )

    /**
     * A fixed payload makes toJsEvent produce a CustomEvent rather than a plain Event; SetTheme
     * and SetThemeLegacy do the same.
     */
    class DictionaryStatusChanged : BridgeEvent(
        code = "RENDALIA_APP_SRS::DICTIONARY_STATUS_CHANGED", payload = """{ "a": 0 }"""
    )

    /**
     * The flag chooses between two event codes rather than going into the payload.
     */
    class SetTheme(isDarkTheme: Boolean) : BridgeEvent(
        code = if (isDarkTheme) "RENDALIA_APP_SRS::SET_DARK_THEME" else "RENDALIA_APP_SRS::SET_LIGHT_THEME",
        payload = """{ "a": 0 }"""
    )

    class BackButtonPressed : BridgeEvent(code = "RENDALIA_APP_SRS::BACK_BUTTON_PRESSED")
    class OpenClipboard : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_CLIPBOARD")
    class OpenDictionarySettings : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_DICTIONARY_SETTINGS")
    class OpenDictionary : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_DICTIONARY")
    class OpenCourseDownload : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_COURSE_DOWNLOAD")
    class OpenYoutube : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_YOUTUBE")
    class OpenUsersnap : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_USERSNAP")
    class OpenStudy : BridgeEvent(code = "RENDALIA_APP_SRS::OPEN_STUDY")
    class DictionarySendCard(payload: String) : BridgeEvent(
        code = "RENDALIA_APP_SRS::DICTIONARY_SEND_CARD", payload = payload
    )

    class DictionarySlideClose : BridgeEvent(code = "RENDALIA_APP_SRS::DICTIONARY_SLIDE_CLOSE")

    class DictionarySetToken(payload: String) : BridgeEvent(
        code = "DICTIONARY_SET_TOKEN", payload = payload
    )

    class InstallSetLang(private val language: String) : BridgeEvent(
        code = "INSTALL_SET_LANG", payload = """{ lang: '$language' }"""
    )

    class SetThemeLegacy(isDarkTheme: Boolean) : BridgeEvent(
        code = if (isDarkTheme) "SET_DARK_THEME" else "SET_LIGHT_THEME",
        payload = """{ "a": 0 }"""
    )

    /**
     * The payload is the bare number, so 16 becomes detail: 16.
     */
    class LangSetBottomMargin(i: Int) : BridgeEvent(
        code = "LANG_SET_BOTTOM_MARGIN", payload = """$i"""
    )

    /**
     * The payload order is top, right, bottom, left, but the constructor order is top, right,
     * left, bottom. So SetMobileMargins(1, 2, 3, 4) yields { top: 1, right: 2, bottom: 4, left: 3
     * }. Named arguments avoid the mix-up, and any side left out is 0.
     */
    class SetMobileMargins(
        private val top: Int = 0,
        private val right: Int = 0,
        private val left: Int = 0,
        private val bottom: Int = 0,
    ) : BridgeEvent(
        code = "RENDALIA_APP_SRS::SET_MOBILE_MARGINS",
        payload = """{ top: $top, right: $right, bottom: $bottom, left: $left }"""
    )

    /**
     * version goes between double quotes unescaped, and isEarlyAccess prints as true or false.
     */
    class SetMobileAppInfo(
        version: String, isEarlyAccess: Boolean
    ) : BridgeEvent(
        code = "RENDALIA_APP_SRS::SET_MOBILE_APP_INFO",
        payload = """{ version: "$version", isEarlyAccess: $isEarlyAccess }"""
    )

    // Builds the JavaScript expression that constructs this event: a plain Event without payload, else a CustomEvent.
    fun toJsEvent(): String {
        // For example, AppSidebarOpened() gives new Event('APP_SIDEBAR_OPENED') and
        // LangSetBottomMargin(16) gives new CustomEvent('LANG_SET_BOTTOM_MARGIN', { detail: 16 }).
        return if (payload == null) "new Event('$code')" else "new CustomEvent('$code', { detail: $payload })"
    }
}

/**
 * Works one character at a time, so text that is already escaped gets escaped again. For
 * example, the two characters \n become the three characters \\n.
 */
internal fun escapeForJs(msg: String): String {
    // Both quote kinds are escaped, so the result fits in single-quoted literals as in
    // ClipboardSetText or in double-quoted ones as in OcrSetText and PasteResponse. Characters not
    // listed below are copied unchanged.
    val sb = StringBuilder()
    for (ch in msg) {
        when (ch) {
            '\'' -> sb.append("\\\'") // Escape single quotes
            '\"' -> sb.append("\\\"") // Escape double quotes
            '\\' -> sb.append("\\\\") // Escape backslashes
            '\b' -> sb.append("\\b") // Escape backspace
            '\r' -> sb.append("\\r") // Escape carriage returns
            '\n' -> sb.append("\\n") // Escape new lines
            '\t' -> sb.append("\\t") // Escape horizontal tabs
            '\u000C' -> sb.append("\\f") // Escape form feeds
            else -> sb.append(ch)
        }
    }
    return sb.toString()
}
