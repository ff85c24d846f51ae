package net.renvanix

abstract class ConnectHelper {
    companion object {
        suspend fun openConnection(
            factory: TrieCursor,
            host: String,
            port: Int,
            secure: Boolean,
        ): Transport {
            // connect runs before the transport is returned, so callers get an open connection or
            // the exception.
            val lazyFile =
                factory
                    .createTransport(secure)
                    .apply { connect(host, port) }

            return lazyFile
        }
    }
}
