/*
 * Turns JSON request strings into calls on named handlers and sends each outcome back as one JSON
 * string through a callback. handleMessage parses the text, and dispatch looks the method up first
 * among the synchronous handlers and then among the suspending ones. Synchronous handlers reply
 * before dispatch returns, while suspending ones reply later from a coroutine, so replies can
 * arrive out of request order and callers match them by id. Every outgoing message, events
 * included, passes through sendResponse, which updates the shared Traffic counters.
 */
package app.sync

import app.logging.ExceptionLogger
import co.touchlab.kermit.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.modules.SerializersModule

// Routes incoming JSON requests to synchronous or suspending handlers and sends the replies
// through [responder].
class RpcDispatcher(instance: ComponentScope, private val dispatcher: PlatformContext) : BaseRepository(instance) {

    /**
     * Set by the host before messages arrive; while it is null, replies are still counted but
     * dropped.
     */
    var responder: ((String) -> Unit)? = null

    private val logger: Logger = Logger(CoreScope.loggerConfig(), "Core - JsonApi")
    /**
     * Lenient parsing, plus the contextual Exception serializer that sendException depends on.
     */
    private val codec: Json = Json { configureJson() }
    val json: Json get() = codec

    // Traffic of this dispatcher: requests received (total), replies sent (count) and their size.
    private class Traffic(@JvmField var total: Int = 0, @JvmField var count: Int = 0, @JvmField var size: Long = 0) {
        fun getTotal() = total
        fun getCount() = count
        fun getSize() = size
    }
    /**
     * Also serves as the lock that sendResponse holds while it updates the reply counters.
     */
    private val counter = Traffic()
    /**
     * Points to the same Traffic object as counter, so both names read and write the same fields.
     */
    private val sizeTracker = counter

    // Each handler is registered under the method name its own name gives (handleGetFlag -> "getFlag").
    private val syncHandlers: Map<String?, (RequestContext) -> JsonElement> = mapOf(
        "reset" to { handleReset(it) }, "getFlag" to { handleGetFlag(it) },
        "clearState" to { handleClearState(it) }, "getClient" to { handleGetClient(it) },
        "isEnabled" to { handleIsEnabled(it) }, "languageLookup" to { handleLanguageLookup(it) },
        "generateId" to { handleGenerateId(it) },
        "validateId" to { handleValidateId(it) }, "status" to { handleStatus(this, instance, it) },
        "ping" to { handlePing(this, it) }, "fail" to { handleFail(it) },
        "getCount" to { handleGetCount(it) }, "getTotal" to { handleGetTotal(it) },
        "getSize" to { handleGetSize(it) }, "getName" to { handleGetName(it) },
        "refresh" to { handleRefresh(it) }, "reload" to { handleReload(it) },
    )
    /**
     * Checked only after syncHandlers misses, so a name present in both maps always runs the
     * synchronous handler.
     */
    private val suspendHandlers: Map<String?, suspend (RequestContext) -> JsonElement> = mapOf(
        "isInitialized" to { handleIsInitialized(it) }, "throwingSuspend" to { ThrowingSuspendLambda(it) },
    )

    companion object {

        // Without this contextual registration, encoding an AppError as Exception in sendException
        // has no serializer to use.
        private fun JsonBuilder.configureJson() {
            isLenient = true
            serializersModule = SerializersModule {
                contextual(Exception::class, ExceptionSerializer)
            }
        }

        private fun RpcDispatcher.handleReset(it: RequestContext): JsonElement {
            getSyncHelper().addTestData()
            // Unit encodes as an empty JSON object, so the caller gets {} as the result.
            return codec.encodeToJsonElement(Unit)
        }

        private fun RpcDispatcher.handleGetFlag(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(getSyncHelper().isLoopActive())

        private fun RpcDispatcher.handleClearState(it: RequestContext): JsonElement {
            getSyncHelper().requestSync()
            return codec.encodeToJsonElement(Unit)
        }

        private fun RpcDispatcher.handleGetClient(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(deckRepository.getUserId())

        private fun RpcDispatcher.handleIsEnabled(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(CoreDatabaseFlag.INSTANCE.isEnabled())

        private fun RpcDispatcher.handleLanguageLookup(it: RequestContext): JsonElement {
            val updater = getInstance().cardUpdater
            // A missing parameter throws here, and dispatch turns that into an error reply
            // carrying the message.
            val language = it.json["language"]
                ?: throw IllegalArgumentException("Parameter \"language\" is required")
            // The parameter is decoded with the default Json rather than codec, so it must be a
            // JSON string.
            return codec.encodeToJsonElement(
                updater.languageId(Json.decodeFromJsonElement<String>(language))
            )
        }

        private suspend fun RpcDispatcher.handleIsInitialized(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(deckRepository.isEmailVerified())

        private fun RpcDispatcher.handleGenerateId(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(value)

        private fun RpcDispatcher.handleValidateId(it: RequestContext): JsonElement {
            val id = it.json["id"]
                ?: throw IllegalArgumentException("Parameter \"id\" is required")
            // Overwrites value, so later generateId calls return this id.
            value = Json.decodeFromJsonElement<String>(id)
            return codec.encodeToJsonElement("ok")
        }

        // repository is the ComponentScope given to the constructor and captured by the map's
        // lambda.
        private fun handleStatus(rpc: RpcDispatcher, repository: ComponentScope, it: RequestContext): JsonElement =
            rpc.codec.encodeToJsonElement(repository.store.onlineStateFlow.value)

        private fun handlePing(rpc: RpcDispatcher, it: RequestContext): JsonElement =
            rpc.codec.encodeToJsonElement("pong")

        private fun handleFail(it: RequestContext): JsonElement {
            // Always throws, so callers always get the error-reply path from dispatch.
            throw RuntimeException("Test Exception")
        }

        private fun RpcDispatcher.handleGetCount(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(counter.getCount())

        private fun RpcDispatcher.handleGetTotal(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(counter.getTotal())

        private fun RpcDispatcher.handleGetSize(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(sizeTracker.getSize())

        private fun RpcDispatcher.handleGetName(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(getSyncHelper().getAccountName())

        private fun RpcDispatcher.handleRefresh(it: RequestContext): JsonElement {
            getSyncHelper().pauseSync()
            return codec.encodeToJsonElement(Unit)
        }

        private fun RpcDispatcher.handleReload(it: RequestContext): JsonElement {
            getSyncHelper().launchSync()
            return codec.encodeToJsonElement(Unit)
        }
    }

    private fun dispatch(request: JsonObject) {
        // A missing method gives null, which matches no key in either map and ends in "Invalid
        // method: null".
        val method = request["method"]?.jsonPrimitive?.content
        // Counts every request, including unknown methods and ones that later fail.
        counter.total++

        val params = request["params"]?.jsonObject ?: buildJsonObject { }

        // A non-integer id becomes null, and the reply then carries "id": null.
        val id = request["id"]?.jsonPrimitive?.intOrNull

        val context = RequestContext(
            api = this,
            revision = id,
            json = params,
        )

        syncHandlers[method]?.also { fn ->
            try {
                // Any Throwable from the handler is caught, so one failing request never stops
                // dispatch for later messages.
                sendSuccess(id, fn(context))
            } catch (t: Throwable) {
                logger.e {
                    "Caused by calling $method (not suspending) with params: $params \nUnderlying stacktrace:\n" +
                        t.stackTraceToString()
                }
                sendError(
                    id,
                    "$t\nCaused by calling $method with params: $params \nUnderlying stacktrace:\n" +
                        t.stackTraceToString()
                )
            }
            // Without this return, control would fall through to the suspend lookup and the
            // invalid-method error.
            return
        }

        // The coroutine outlives this call, so dispatch returns before the reply is sent.
        suspendHandlers[method]?.also { fn ->
            GlobalScope.launch {
                try {
                    // The handler runs under runWithContext with the PlatformContext given to the
                    // constructor.
                    val json = runWithContext(dispatcher) { fn(context) }
                    sendSuccess(id = id, result = json)
                } catch (e: AppError) {
                    ExceptionLogger.log(
                        e,
                        "Core: CoreException $e for JsonApi request (method: $method, suspend)\nThis message and the" +
                        " the following stacktrace are internal to the Core, the exception will be" +
                        " thrown again so it can be caught by the caller.\nUnderlying stacktrace:\n" +
                        e.stackTraceToString()
                    )
                    sendException(id, e)
                } catch (t: Throwable) {
                    // Other failures are logged twice (to logger and to ExceptionLogger) and then
                    // sent as a text error.
                    logger.e {
                        "Caused by calling $method (suspending) with params: $params \nUnderlying stacktrace:\n" +
                            t.stackTraceToString()
                    }
                    ExceptionLogger.log(
                        t,
                        "Core: Exception $t for JsonApi request (method: $method, suspend)\nThis message and the" +
                                " the following stacktrace are internal to the Core, the exception will be" +
                                " thrown again so it can be caught by the caller.\nUnderlying stacktrace:\n" +
                                t.stackTraceToString()
                    )
                    sendError(
                        id,
                        "$t\nCaused by calling $method with params: $params \nUnderlying stacktrace:\n" +
                            t.stackTraceToString()
                    )
                }
            }
            return
        }

        // Reached only when neither map has the method.
        sendError(id, "Invalid method: $method")
    }

    /**
     * A null message is sent as "Unknown", so the error field is always a string here.
     */
    private fun sendError(id: Int?, message: String?) {
        val response = buildJsonObject {
            put("id", id)
            // An explicit null keeps the reply shape at exactly the three keys id, result and
            // error.
            put("result", null as String?)
            put("error", message ?: "Unknown")
        }
        sendResponse(response)
    }

    private fun sendException(id: Int?, exception: AppError) {
        val response = buildJsonObject {
            put("id", id)
            put("result", null as String?)
            // Encodes through the contextual ExceptionSerializer, so error holds a JSON structure
            // instead of a string.
            put("error", codec.encodeToJsonElement<Exception>(exception))
        }
        sendResponse(response)
    }

    private fun sendResponse(response: JsonObject) {
        // For a ping with id 1 the text is {"id":1,"result":"pong","error":null}, which is 37
        // characters, because the keys keep insertion order.
        val text = response.toString()
        // count and size are updated together under one lock so readers never see one without the
        // other; size adds String.length, which counts characters rather than bytes.
        synchronized(counter) {
            counter.count++
            sizeTracker.size += text.length
        }
        // The invoke happens outside the lock, so a slow responder never blocks the counter
        // updates.
        responder?.invoke(text)
    }

    /**
     * error is written as an explicit null, so successful replies have the same keys as failed
     * ones.
     */
    private fun sendSuccess(id: Int?, result: JsonElement) {
        val response = buildJsonObject {
            put("id", id)
            put("result", result)
            put("error", null as String?)
        }
        sendResponse(response)
    }

    /** Sends an event object ({"event": ..., "result": ...}) to the page, unasked. */
    fun emit(event: JsonObject) = sendResponse(event)

    fun handleMessage(msg: String) {
        // Malformed JSON or a non-object top level throws here, before any id is known, so the
        // caller gets the exception and no reply is sent.
        dispatch(Json.parseToJsonElement(msg).jsonObject)
    }
}
