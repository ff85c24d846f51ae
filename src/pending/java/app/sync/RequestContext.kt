package app.sync

import xn.f0_2

/** What is needed to answer one request: the API to act on, the revision and the JSON format. */
internal class RequestContext(
    val api: app.sync.RpcDispatcher,
    val revision: Int?,
    val json: f0_2)
