/*
 * Declares message types as subclasses, each fixing a code string and optionally keeping a raw
 * payload string. Subclasses that expose typed fields decode that payload lazily on first access.
 * Most use JsonConfig.json, but ShowCriticalAlert and PasteRequest use the default strict Json.
 * The ShowMMPayload decoders catch every exception and give null, while the other decoders let a
 * bad payload throw from the getter that triggered decoding. Payload-less messages are either data
 * objects, which are single instances, or plain classes, which compare by identity.
 */
package app.bridge

import app.model.ClipboardRequestPayload
import app.model.PasteRequestPayload
import app.model.PlayAudioPayload
import app.model.ShowCriticalAlertPayload
import app.model.ShowMMPayload
import kotlinx.serialization.json.Json

abstract class AppMessage @JvmOverloads constructor(
    private val code: String, val payload: String? = null
) {
    /**
     * As a data object this is a single instance whose generated toString prints just its name.
     * The payload-less plain classes below create a new instance on every construction.
     */
    data object AppInitialized : AppMessage(code = "APP_INITIALIZED")
    /**
     * The route name is stored as the raw payload, not wrapped in JSON.
     */
    class RouteChanged(routeName: String) : AppMessage(code = "ROUTE_CHANGED", payload = routeName)
    data object AppDoneLoading : AppMessage(
        code = "APP_DONE_LOADING"
    )

    class OneClickCreating(payload: String) : AppMessage(
        code = "ONE_CLICK_CREATING", payload = payload
    ) {
        /**
         * Any decoding failure, such as malformed text, is caught and turned into null instead of
         * propagating.
         */
        private fun parse(payload: String): ShowMMPayload? {
            return try {
                JsonConfig.json.decodeFromString<ShowMMPayload>(payload)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Lazy in the default synchronized mode, so the payload is decoded at most once, on first
         * read, and a null result is cached as well.
         */
        private val parsed: ShowMMPayload? by lazy {
            parse(payload)
        }
    }

    class OneClickSuccess(payload: String) : AppMessage(
        code = "ONE_CLICK_SUCCESS", payload = payload
    ) {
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

    class OneClickError(payload: String) : AppMessage(
        code = "ONE_CLICK_ERROR", payload = payload
    ) {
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

    class OneClickAddedToQueue(payload: String) : AppMessage(
        code = "ONE_CLICK_ADDED_TO_QUEUE", payload = payload
    ) {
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

    /**
     * The payload is stored as given and never decoded here; the same holds for OpenOcrCapture,
     * OpenOcrSelect and DictionaryOpen.
     */
    class BottomSheetChangedRoute(payload: String) : AppMessage(
        code = "BOTTOM_SHEET_CHANGED_ROUTE", payload = payload
    )

    class HideCriticalAlert : AppMessage(
        code = "HIDE_CRITICAL_ALERT"
    )

    class ShowCriticalAlert(payload: String) : AppMessage(
        code = "SHOW_CRITICAL_ALERT", payload = payload
    ) {
        /**
         * Uses the default strict Json, which rejects unknown keys, and has no catch. Reading
         * title or message therefore throws on a bad payload, and lazy retries decoding on the
         * next read after a failure.
         */
        private val parsed: ShowCriticalAlertPayload by lazy {
            parse(payload)
        }

        private fun parse(payload: String): ShowCriticalAlertPayload {
            return Json.decodeFromString<ShowCriticalAlertPayload>(payload)
        }

        val title: String
            get() = parsed.title

        /**
         * The message text comes from the payload's body field.
         */
        val message: String
            get() = parsed.body
    }

    class OpenLanguageSelect : AppMessage(
        code = "OPEN_LANGUAGE_SELECT"
    )

    class OcrClearText : AppMessage(
        code = "OCR_CLEAR_TEXT"
    )

    class OpenOcrCapture(payload: String) : AppMessage(
        code = "OPEN_OCR_CAPTURE", payload = payload
    )

    class OpenOcrSelect(payload: String) : AppMessage(
        code = "OPEN_OCR_SELECT", payload = payload
    )

    data object OpenProfile : AppMessage(code = "OPEN_PROFILE")
    class DictionaryOpen(payload: String) : AppMessage(code = "DICTIONARY_OPEN", payload = payload)
    class DictionaryClose : AppMessage(code = "DICTIONARY_CLOSE")
    class MessageToMm(payload: String) : AppMessage(code = "MESSAGE_TO_MM", payload = payload) {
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

        /**
         * Null when the payload failed to decode, otherwise the decoded showMm value.
         */
        val result: Boolean?
            get() = parsed?.showMm

    }

    class MessageFromMm(payload: String) : AppMessage(code = "MESSAGE_FROM_MM", payload = payload) {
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

    class DictionaryReady : AppMessage(
        code = "DICTIONARY_READY"
    )

    class DictionarySendCard(payload: String) : AppMessage(
        code = "DICTIONARY_SEND_CARD", payload = payload
    ) {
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

        val result: Boolean?
            get() = parsed?.showMm

    }

    class DictionaryStatusChanged : AppMessage(
        code = "DICTIONARY_STATUS_CHANGED"
    )

    /**
     * Decoded with the default strict Json, so extra keys or non-standard JSON make reading text
     * throw.
     */
    class PasteRequest(payload: String) : AppMessage(code = "PASTE_REQUEST", payload = payload) {
        private val parsed: PasteRequestPayload by lazy {
            parse(payload)
        }

        private fun parse(payload: String): PasteRequestPayload {
            return Json.decodeFromString(payload)
        }

        /**
         * A null text field becomes an empty string, e.g. {"text": null} gives "".
         */
        val text: String
            get() = parsed.text ?: ""


    }

    class ClipboardRequest(payload: String) : AppMessage(
        code = "CLIPBOARD_REQUEST", payload = payload
    ) {
        /**
         * Decoded once, on the first read of isAllowed or isReadOnly. A malformed payload throws
         * from whichever is read first, and again on later reads because lazy retries.
         */
        private val parsed: ClipboardRequestPayload by lazy {
            parse(payload)
        }

        private fun parse(payload: String): ClipboardRequestPayload {
            return JsonConfig.json.decodeFromString<ClipboardRequestPayload>(payload)
        }

        val isAllowed
            get() = parsed.isAllowed

        val isReadOnly
            get() = parsed.isReadOnly
    }

    class InstallDone : AppMessage(
        code = "INSTALL_DONE"
    )

    class InstallReady : AppMessage(
        code = "INSTALL_READY"
    )

    class CardCreatorClosed : AppMessage(
        code = "CARD_CREATOR_CLOSED"
    )

    class MmAudioPlay(payload: String) : AppMessage(
        code = "MM_AUDIO_PLAY", payload = payload
    ) {
        private fun parse(payload: String): PlayAudioPayload {
            return JsonConfig.json.decodeFromString<PlayAudioPayload>(payload)
        }

        private val parsed: PlayAudioPayload by lazy {
            parse(payload)
        }

        /**
         * audioId reads fileId and isPlaying reads isAutoplay, both from one payload decoded on
         * the first read of either property.
         */
        val audioId: String
            get() = parsed.fileId

        val isPlaying: Boolean
            get() = parsed.isAutoplay
    }

    class MmAudioResume(payload: String) : AppMessage(
        code = "MM_AUDIO_RESUME", payload = payload
    ) {
        private fun parse(payload: String): PlayAudioPayload {
            return JsonConfig.json.decodeFromString<PlayAudioPayload>(payload)
        }

        /**
         * Unlike MmAudioPlay, only the fileId string is cached rather than the whole decoded
         * payload; a decode failure throws here.
         */
        val audioId: String by lazy {
            parse(payload).fileId
        }
    }

    class MmAudioStop(payload: String) : AppMessage(
        code = "MM_AUDIO_STOP", payload = payload
    ) {
        private fun parse(payload: String): PlayAudioPayload {
            return JsonConfig.json.decodeFromString<PlayAudioPayload>(payload)
        }

        val audioId: String by lazy {
            parse(payload).fileId
        }
    }

    class MmAudioPause(payload: String) : AppMessage(
        code = "MM_AUDIO_PAUSE", payload = payload
    ) {
        private fun parse(payload: String): PlayAudioPayload {
            return JsonConfig.json.decodeFromString<PlayAudioPayload>(payload)
        }

        val audioId: String by lazy {
            parse(payload).fileId
        }
    }

    data object Unknown : AppMessage(
        code = "UNKNOWN"
    )

    /**
     * Because this override is not final, data objects such as AppInitialized get a generated
     * toString that prints only their name. Plain subclasses print Any's class name and hash
     * followed by the fields, e.g. RouteChanged("home") ends with " code=ROUTE_CHANGED,
     * payload=home".
     */
    override fun toString(): String {
        return super.toString() + " code=" + code + ", payload=" + payload
    }
}
