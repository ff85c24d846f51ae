package app.account

import app.sync.ComponentScope
import kotlinx.coroutines.launch

/**
 * A SessionSource over the core's RpcDispatcher; requests are handled in the core's scope. Every
 * page's bridge (study page, dictionary panel, YouTube) keeps receiving: each reply goes to all of them.
 */
class SessionSourceImpl(private val scope: ComponentScope) : SessionSource {
    private val receivers = java.util.concurrent.CopyOnWriteArrayList<(String) -> Unit>()

    override fun onReceive(receiver: (String) -> Unit) {
        receivers += receiver
        scope.rpcDispatcher.responder = { message -> receivers.forEach { it(message) } }
    }

    override fun forward(message: String) {
        scope.launch { scope.rpcDispatcher.handleMessage(message) }
    }
}
