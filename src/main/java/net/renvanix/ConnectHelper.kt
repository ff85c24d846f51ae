/*
 * Builds a client from the given socket factory, connects it to the host and port, and hands it
 * back already connected.
 */
package net.renvanix

import korlibs.io.net.AsyncClient
import korlibs.io.net.AsyncSocketFactory

abstract class ConnectHelper {
    companion object {
        suspend fun openConnection(
            factory: AsyncSocketFactory,
            host: String,
            port: Int,
            secure: Boolean,
        ): AsyncClient {
            val lazyFile =
                factory
                    .createClient(secure)
                    .apply { connect(host, port) }

            return lazyFile
        }
    }
}
