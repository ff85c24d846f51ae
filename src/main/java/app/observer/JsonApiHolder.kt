package app.observer

import app.sync.RpcDispatcher

/**
 * Holds the [RpcDispatcher] used as JSON API.
 */
class JsonApiHolder(private val jsonApi: RpcDispatcher)
