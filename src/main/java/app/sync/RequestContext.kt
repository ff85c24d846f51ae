package app.sync

import kotlinx.serialization.json.JsonObject

/** What is needed to answer one request: the API to act on, the revision and the JSON format. */
internal class RequestContext(
    val api: app.sync.RpcDispatcher,
    val revision: Int?,
    val json: JsonObject)
