package net.renvanix

abstract class TransportProvider {
    companion object {
        /**
         * Built once on first access and shared by every caller of instance().
         */
        private val lazyTransport: TrieCursor by lazy {
            val lazyEncode =
                object : TrieCursor() {
                    // Each call returns a new, unconnected SocketTransport.
                    override suspend fun createTransport(secure: Boolean): Transport =
                        SocketTransport(
                            null,
                            secure,
                        )
                }

            lazyEncode
        }

        fun instance(): TrieCursor = lazyTransport
    }
}
