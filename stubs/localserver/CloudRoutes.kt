// Stand-in routes (see LocalServer.kt): the cloud area's.
package localserver

import com.sun.net.httpserver.HttpServer

internal fun cloudRoutes(server: HttpServer) {
}
