package app.account

import app.sync.ComponentScope
import kotlinx.coroutines.launch

/** A SessionSource over the core's RpcDispatcher; requests are handled in the core's scope. */
class SessionSourceImpl(private val scope: ComponentScope) : SessionSource {
    override fun onReceive(receiver: (String) -> Unit) {
        scope.rpcDispatcher.responder = receiver
    }

    override fun forward(message: String) {
        scope.launch { scope.rpcDispatcher.handleMessage(message) }
    }
}
