/*
 * Routes bridge traffic between a web page and a SessionSource. Messages from the session's
 * onReceive callback go unchanged into receiveFlow. Strings given to post are decoded as
 * SrsMethod, filtered by method and action, and mapped to typed AppMessage objects on messageFlow.
 * Anything undecodable, unlisted or failing is forwarded to the session instead. Both flows take
 * up to 1000 buffered items without suspending, so a slow collector causes messages to be dropped
 * and logged, and toReceiveScript wraps a result as a JavaScript call.
 */
package app.bridge

import app.account.AccountLogs
import app.account.SessionSource
import app.model.SrsMethod
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.coroutines.flow.SharedFlow

class SrsApiHandler(
    private val api: SessionSource,
    private val json: Json,
    private val debug: Boolean,
) {
    val messageFlow: SharedFlow<AppMessage>
        get() = _messageFlow
    /**
     * There is no replay, so collectors see only messages emitted after they subscribe.
     */
    private val _messageFlow = MutableSharedFlow<AppMessage>(extraBufferCapacity = 1000)

    val receiveFlow: SharedFlow<String>
        get() = _receiveFlow
    private val _receiveFlow = MutableSharedFlow<String>(extraBufferCapacity = 1000)

    private val tag = "SrsApiHandler"

    /**
     * The callback is registered at construction, so receiving starts as soon as the handler
     * exists; tryEmit keeps the callback from suspending.
     */
    init {
        api.onReceive { msg ->
            if (debug) AccountLogs.logger().d { "${tag}::receive: $msg" }

            // tryEmit returns false only when 1000 items are already waiting for a slow collector;
            // with no collector at all it succeeds and the message is simply lost.
            if (!_receiveFlow.tryEmit(msg)) {
                AccountLogs.logger().e { "$tag Failed to emit message, buffer full: $msg" }
            }
        }
    }

    @Suppress("SpellCheckingInspection")
    fun post(message: String) {
        if (debug) AccountLogs.logger().d { "SrsApiHandler::post: $message" }

        // Text that is not a valid SrsMethod, such as plain non-JSON, is forwarded untouched and
        // nothing is emitted.
        val method = try {
            json.decodeFromString<SrsMethod>(message)
        } catch (e: Throwable) {
            api.forward(message)
            return
        }

        // Messages from other sources are only handled here for known actions; the rest go to the API
        try {
            // Under method RENDALIA_WEB_SRS, every action reaches the when below. Under any other
            // method, only the listed actions do. So actions such as ROUTE_CHANGED are mapped only
            // under RENDALIA_WEB_SRS. A throw while reading params also forwards.
            if (method.method != "RENDALIA_WEB_SRS" && !listOf(
                    "MM_AUDIO_PLAY",
                    "MM_AUDIO_STOP",
                    "DICTIONARY_OPEN",
                    "MESSAGE_FROM_MM",
                    "ONE_CLICK_ADDED_TO_QUEUE",
                    "ONE_CLICK_CREATING",
                    "ONE_CLICK_SUCCESS",
                    "ONE_CLICK_ERROR",
                    "MESSAGE_TO_MM",
                    "PREPARE_AUDIO",
                    "PREPARE_AUDIO_PROGRESS",
                    "PREPARE_SCREENSHOT",
                    "RECORD_VIDEO",
                    "CARD_QUEUE_RESPONSE",
                    "WEB_ACTION",
                    "CONFIRM_CREATE_CARD",
                    "GET_THEME_SETTING",
                    "GET_APP_LANG",
                    "APP_LANG_CHANGED",
                    "CARD_CREATOR_CLOSED",
                    "GENERATE_SUBTITLES",
                    "MM_AUDIO_PAUSE",
                    "MM_AUDIO_RESUME",
                    "GET_AUTO_ENABLE_VIDEO",
                    "PASTE_REQUEST",
                    "SHOW_CRITICAL_ALERT",
                    "HIDE_CRITICAL_ALERT",
                ).contains(method.params.action)
            ) {
                api.forward(message)
                return
            }
        } catch (e: Throwable) {
            api.forward(message)
            return
        }

        // A throw while building the message forwards the original text instead of emitting it.
        val mmMessage = try {
            val params = method.params
            // Under RENDALIA_WEB_SRS, an unrecognised action such as FOO falls to else, and
            // AppMessage.Unknown is emitted rather than forwarded. Under other methods,
            // unrecognised actions were already forwarded above. GenerateSubtitlesMessage,
            // PrepareScreenshotMessage and RecordVideoMessage decode lazily, so a bad payload for
            // them does not trigger forwarding here; it throws later, when a getter is read.
            when (params.action) {
                "GET_APP_LANG" -> GetAppLangMessage()
                "APP_LANG_CHANGED" -> AppLangChangedMessage()
                "APP_INITIALIZED" -> {
                    // Logged at info level whatever the debug flag is set to.
                    AccountLogs.logger().i { "Received MM event: APP_INITIALIZED" }
                    AppMessage.AppInitialized
                }

                "PREPARE_AUDIO" -> PrepareAudio(params.payload)
                "PREPARE_AUDIO_PROGRESS" -> PrepareAudioProgress(params.payload)
                "CONFIRM_CREATE_CARD" -> ConfirmCreateCardMessage2(params.payload)

                "WEB_ACTION" -> WebActionMessage(params.payload)
                "MESSAGE_FROM_MM" -> AppMessage.MessageFromMm(params.payload)
                "MESSAGE_TO_MM" -> AppMessage.MessageToMm(params.payload)
                "GET_THEME_SETTING" -> GetThemeSettingMessage()

                "ONE_CLICK_CREATING" -> AppMessage.OneClickCreating(params.payload)
                "ONE_CLICK_ADDED_TO_QUEUE" -> AppMessage.OneClickAddedToQueue(params.payload)
                "ONE_CLICK_SUCCESS" -> AppMessage.OneClickSuccess(params.payload)
                "ONE_CLICK_ERROR" -> AppMessage.OneClickError(params.payload)

                "MM_AUDIO_PLAY" -> AppMessage.MmAudioPlay(params.payload)
                "MM_AUDIO_STOP" -> AppMessage.MmAudioStop(params.payload)
                "MM_AUDIO_PAUSE" -> AppMessage.MmAudioPause(params.payload)
                "MM_AUDIO_RESUME" -> AppMessage.MmAudioResume(params.payload)

                "CARD_CREATOR_CLOSED" -> AppMessage.CardCreatorClosed()
                "ROUTE_CHANGED" -> AppMessage.RouteChanged(params.payload)

                "DICTIONARY_READY" -> AppMessage.DictionaryReady()
                "DICTIONARY_SEND_CARD" -> AppMessage.DictionarySendCard(params.payload)
                "DICTIONARY_OPEN" -> AppMessage.DictionaryOpen(params.payload)
                "DICTIONARY_CLOSE" -> AppMessage.DictionaryClose()
                "DICTIONARY_STATUS_CHANGED" -> AppMessage.DictionaryStatusChanged()

                "RECORD_VIDEO" -> RecordVideoMessage(params.payload)
                "PREPARE_SCREENSHOT" -> PrepareScreenshotMessage(params.payload)

                "GENERATE_SUBTITLES" -> GenerateSubtitlesMessage(params.payload)
                "GET_AUTO_ENABLE_VIDEO" -> GetAutoEnableVideoMessage(params.payload)

                "CLIPBOARD_REQUEST" -> AppMessage.ClipboardRequest(params.payload)
                "PASTE_REQUEST" -> AppMessage.PasteRequest(params.payload)
                "OPEN_OCR_CAPTURE" -> AppMessage.OpenOcrCapture(params.payload)
                "OPEN_OCR_SELECT" -> AppMessage.OpenOcrSelect(params.payload)
                "OCR_CLEAR_TEXT" -> AppMessage.OcrClearText()
                "OPEN_PROFILE" -> AppMessage.OpenProfile
                "OPEN_LANGUAGE_SELECT" -> AppMessage.OpenLanguageSelect()
                "BOTTOM_SHEET_CHANGED_ROUTE" -> AppMessage.BottomSheetChangedRoute(params.payload)
                "SHOW_CRITICAL_ALERT" -> AppMessage.ShowCriticalAlert(params.payload)
                "HIDE_CRITICAL_ALERT" -> AppMessage.HideCriticalAlert()
                "APP_DONE_LOADING" -> AppMessage.AppDoneLoading
                "INSTALL_READY" -> AppMessage.InstallReady()
                "INSTALL_DONE" -> AppMessage.InstallDone()

                else -> AppMessage.Unknown
            }
        } catch (e: Throwable) {
            api.forward(message)
            return
        }

        try {
            // False means 1000 messages already wait for a slow collector; the message is then
            // dropped after logging, not forwarded.
            val sendSucceeded = _messageFlow.tryEmit(mmMessage)
            if (!sendSucceeded) {
                AccountLogs.logger().e { "$tag Failed to emit message, buffer full: $mmMessage" }
            }
        } catch (e: Throwable) {
            // Only exceptions from tryEmit or logging reach here; a full buffer by itself does not
            // forward.
            api.forward(message)
        }
    }



    fun toReceiveScript(result: String): String {
        // Wraps result in a single-quoted JS string literal. For example, a'b becomes
        // window.rendaliaCoreApiReceive('a\'b');.
        return "window.rendaliaCoreApiReceive('${escapeForJs(result)}');"
    }

}
