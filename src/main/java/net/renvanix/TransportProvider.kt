/*
 * Exposes one lazily created socket factory for the whole process. Each client it creates is an
 * unconnected SocketTransport with the requested TLS setting, and the socket only opens when
 * connect is called.
 */
package net.renvanix

import korlibs.io.net.AsyncClient
import korlibs.io.net.AsyncSocketFactory

abstract class TransportProvider {
    companion object {
        private val lazyTransport: AsyncSocketFactory by lazy {
            val lazyEncode =
                object : AsyncSocketFactory() {
                    override suspend fun createClient(secure: Boolean): AsyncClient =
                        SocketTransport(
                            null,
                            secure,
                        )
                }

            lazyEncode
        }

        fun instance(): AsyncSocketFactory = lazyTransport
    }
}
