/*
 * Implements korio's AsyncClient over a blocking java.net.Socket, optionally TLS. The default
 * SSLSocketFactory is used for TLS, with HTTPS hostname checking. Each blocking call runs on
 * korio's I/O dispatcher. Reads and writes have separate mutexes, so one read and one write may
 * overlap, while connect and close share a gate. Before connect, or after close, reads report end
 * of stream and writes do nothing.
 */
package net.renvanix

import java.io.InputStream
import korlibs.io.net.AsyncClient
import kotlinx.coroutines.sync.Mutex
import korlibs.io.async.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import java.io.OutputStream
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SocketTransport(
    private var socket: Socket? = null,
    private val secure: Boolean = false,
) : AsyncClient {
    private var instance: InputStream? = null

    private var outputStream: OutputStream? = null

    private val connectGate = Mutex()
    private val readGate = Mutex()
    private val writeGate = Mutex()

    /**
     * The streams are taken from a socket handed to the constructor, if there is one.
     */
    init {
        initStreams()
    }

    private fun initStreams() {
        instance = socket?.getInputStream()

        outputStream = socket?.getOutputStream()
    }

    fun isSecure(): Boolean = secure

    override val connected: Boolean
        get() = socket?.isConnected ?: false

    override suspend fun write(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): Unit = writeGate.withLock {
        withIo {
            outputStream?.write(
                bytes,
                offset,
                length,
            )
        }
    }

    override suspend fun connect(
        host: String,
        port: Int,
    ) = connectGate.withLock {
        withIo {
            socket =
                if (isSecure()) {
                    (
                        SSLSocketFactory
                            .getDefault()
                            .createSocket(
                                host,
                                port,
                            ) as SSLSocket
                    ).apply {
                        // getSSLParameters returns a copy, so the modified parameters must be
                        // assigned back to take effect.
                        sslParameters =
                            sslParameters.apply {
                                // The TLS handshake then checks the server certificate against the
                                // requested host name.
                                endpointIdentificationAlgorithm = "HTTPS"
                            }
                    }
                } else {
                    Socket(
                        host,
                        port,
                    )
                }

            // The cached streams must be re-read from the new socket, or reads and writes would
            // keep using the old ones.
            initStreams()
        }
    }

    override suspend fun read(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): Int =
        readGate.withLock {
            withIo {
                // A null stream yields -1, which callers read as end of stream.
                instance?.read(
                    bytes,
                    offset,
                    length,
                ) ?: -1
            }
        }

    override suspend fun close() =
        connectGate.withLock {
            withIo {
                socket?.close()

                instance?.close()

                outputStream?.close()

                socket = null
                instance = null
                outputStream = null
            }
        }
}

/** Runs [block] on korio's I/O dispatcher, as korio's own (internal) doIo does for its socket client. */
internal suspend fun <T> withIo(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.CIO, block)
