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
class RpcDispatcher : CoreApiBase() {

    var responder: ((String) -> Unit)? = null
    private lateinit var dispatcher: PlatformContext

    private lateinit var logger: Logger
    private val codec: Json = Json { configureJson() }

    private lateinit var syncHandlers: Map<String?, (RequestContext) -> JsonElement>
    private lateinit var suspendHandlers: Map<String?, suspend (RequestContext) -> JsonElement>

    companion object {

        private fun JsonBuilder.configureJson() {
            isLenient = true
            serializersModule = SerializersModule {
                // sendException encodes through the contextual Exception serializer registered
                // here.
                contextual(Exception::class, ExceptionSerializer)
            }
        }

        private fun RpcDispatcher.handleReset(it: RequestContext): JsonElement {
            syncHelper.addTestData()
            return codec.encodeToJsonElement(Unit)
        }

        private fun RpcDispatcher.handleGetFlag(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(syncHelper.isLoopActive())

        private fun RpcDispatcher.handleClearState(it: RequestContext): JsonElement {
            syncHelper.requestSync()
            return codec.encodeToJsonElement(Unit)
        }

        private fun RpcDispatcher.handleGetClient(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(deckRepository)

        private fun RpcDispatcher.handleIsEnabled(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(flagStore.isEnabled())

        private fun RpcDispatcher.handleLanguageLookup(it: RequestContext): JsonElement {
            val updater = cardUpdater
            // A missing parameter throws. Dispatch turns any handler exception into an error
            // reply.
            val language = it.json["language"]
                ?: throw IllegalArgumentException("Parameter \"language\" is required")
            return codec.encodeToJsonElement(
                updater.languageId(Json.decodeFromJsonElement<String>(language))
            )
        }

        private fun RpcDispatcher.handleIsInitialized(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(deckRepository.isVerified())

        private fun RpcDispatcher.handleGenerateId(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(value)

        private fun RpcDispatcher.handleValidateId(it: RequestContext): JsonElement {
            val id = it.json["id"]
                ?: throw IllegalArgumentException("Parameter \"id\" is required")
            // This value is what handleGenerateId returns afterwards.
            value = Json.decodeFromJsonElement<String>(id)
            return codec.encodeToJsonElement("ok")
        }

        private fun handleStatus(rpc: RpcDispatcher, repository: ComponentScope, it: RequestContext): JsonElement =
            rpc.codec.encodeToJsonElement(repository.store.isReady())

        private fun handlePing(rpc: RpcDispatcher, it: RequestContext): JsonElement =
            rpc.codec.encodeToJsonElement("pong")

        private fun handleFail(it: RequestContext): JsonElement {
            // This always throws, so callers reach the error-reply path.
            throw RuntimeException("Test Exception")
        }

        private fun RpcDispatcher.handleGetCount(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(counter.getCount())

        private fun RpcDispatcher.handleGetTotal(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(counter.getTotal())

        private fun RpcDispatcher.handleGetSize(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(sizeTracker.getSize())

        private fun RpcDispatcher.handleGetName(it: RequestContext): JsonElement =
            codec.encodeToJsonElement(syncHelper.getAccountName())

        private fun RpcDispatcher.handleRefresh(it: RequestContext): JsonElement {
            syncHelper.stopSync()
            return codec.encodeToJsonElement(Unit)
        }

        private fun RpcDispatcher.handleReload(it: RequestContext): JsonElement {
            syncHelper.launchSync()
            return codec.encodeToJsonElement(Unit)
        }
    }

    private fun dispatch(request: JsonObject) {
        // A missing "method" gives null, which the maps accept as a key. With no null entry, the
        // reply is "Invalid method: null".
        val method = request["method"]?.jsonPrimitive?.content

        // A request without "params" gets an empty object. A "params" value that is not an object
        // throws here, outside any handler try, so no reply is sent.
        val params = request["params"]?.jsonObject ?: buildJsonObject { }

        // A missing or non-integer id becomes null, and the reply then carries "id": null.
        val id = request["id"]?.jsonPrimitive?.intOrNull

        val context = RequestContext(
            api = this,
            revision = id,
            json = params,
        )

        // Sync handlers are looked up first, so a method registered in both maps always runs
        // synchronously. The return after each branch keeps a handled method from also getting the
        // "Invalid method" reply.
        syncHandlers[method]?.also { fn ->
            try {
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
            return
        }

        // The coroutine sends the reply later, so dispatch returns before it is sent. Replies can
        // arrive out of request order, and callers must match them by id.
        suspendHandlers[method]?.also { fn ->
            GlobalScope.launch {
                try {
                    // The handler runs on the platform context. If that context is not yet set,
                    // the access throws inside the try, and the caller gets an error reply.
                    val json = runWithContext(dispatcher) { fn(context) }
                    sendSuccess(id = id, result = json)
                } catch (e: CoreException) {
                    ExceptionLogger.log(
                        e,
                        "Core: CoreException $e for JsonApi request (method: $method, suspend)\nThis message and the" +
                        " the following stacktrace are internal to the Core, the exception will be" +
                        " thrown again so it can be caught by the caller.\nUnderlying stacktrace:\n" +
                        e.stackTraceToString()
                    )
                    sendException(id, e)
                } catch (t: Throwable) {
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

        sendError(id, "Invalid method: $method")
    }

    private fun sendError(id: Int?, message: String?) {
        val response = buildJsonObject {
            put("id", id)
            put("result", null as String?)
            // A null message is replaced, so the error field is never null on this path.
            put("error", message ?: "Unknown")
        }
        sendResponse(response)
    }

    private fun sendException(id: Int?, exception: CoreException) {
        val response = buildJsonObject {
            put("id", id)
            put("result", null as String?)
            put("error", codec.encodeToJsonElement<Exception>(exception))
        }
        sendResponse(response)
    }

    private fun sendResponse(response: JsonObject) {
        // With no responder set, the reply is dropped silently.
        responder?.invoke(response.toString())
    }

    private fun sendSuccess(id: Int?, result: JsonElement) {
        val response = buildJsonObject {
            put("id", id)
            put("result", result)
            put("error", null as String?)
        }
        sendResponse(response)
    }

    fun handleMessage(msg: String) {
        // Text that is not valid JSON, or a top level that is not an object, throws to the caller
        // without sending a reply.
        dispatch(Json.parseToJsonElement(msg).jsonObject)
    }
}
