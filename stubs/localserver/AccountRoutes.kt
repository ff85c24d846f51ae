// Stand-in routes (see LocalServer.kt): the account area's.
package localserver

import com.sun.net.httpserver.HttpServer

internal fun accountRoutes(server: HttpServer) {
}
