// Stand-in for the app's own backend and the outside servers it calls (sync, files, cloud
// functions, downloads, AnkiConnect...): one plain HTTP server on 127.0.0.1. Each area's routes
// live in a file of their own beside this one.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object LocalServer {
    /** Binds 127.0.0.1 on [port] (0: any free port) and registers every route. */
    fun start(port: Int = 0): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        syncRoutes(server)
        accountRoutes(server)
        cloudRoutes(server)
        audioRoutes(server)
        parserRoutes(server)
        // A thread per exchange: a client that stops part way through its request holds only its own.
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "local-server").apply { isDaemon = true } }
        server.start()
        return server
    }

    /** The base URL of a started server, http://127.0.0.1:PORT */
    fun baseUrl(server: HttpServer) = "http://127.0.0.1:${server.address.port}"

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 8787)
        println("Local stand-in server on ${baseUrl(server)}")
    }
}

fun HttpExchange.bodyText(): String = requestBody.readBytes().toString(Charsets.UTF_8)

fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String = "application/json") {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

fun HttpExchange.reply(status: Int, text: String, contentType: String = "application/json") =
    reply(status, text.toByteArray(Charsets.UTF_8), contentType)
