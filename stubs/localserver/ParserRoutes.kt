// Stand-in routes (see LocalServer.kt): the parser area's.
package localserver

import com.sun.net.httpserver.HttpServer

internal fun parserRoutes(server: HttpServer) {
}
