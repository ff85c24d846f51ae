// Stand-in routes (see LocalServer.kt): the account area's cloud functions, under
// RENDALIA_CLOUD_FUNCTION_BASE_URL (/app is RENDALIA_CLOUD_FUNCTION_APP_URL): the server time that
// the expiry check reads, and the payment functions PaymentMgr calls. It knows no promotion code
// and takes no payment: a checkout or portal session is only a page on this server, so nothing
// here makes an account paid.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

internal fun accountRoutes(server: HttpServer) {
    server.createContext("/app/currentUnixMillis") { ex ->
        ex.reply(200, System.currentTimeMillis().toString(), "text/plain")
    }
    server.createContext("/app/check-promotion-code") { ex ->
        val code = ex.query()["promotionCode"].orEmpty()
        ex.reply(200, buildJsonObject {
            put("valid", false)
            put("error", "Unknown promotion code: $code")
        }.toString())
    }
    server.createContext("/app/auth/create-checkout-session") { ex ->
        ex.signedIn { uid ->
            val priceId = ex.query()["priceId"] ?: return@signedIn ex.reply(400, "priceId is required", "text/plain")
            ex.reply(200, buildJsonObject { put("url", ex.page("checkout", uid, priceId)) }.toString())
        }
    }
    server.createContext("/app/auth/create-portal-session") { ex ->
        ex.signedIn { uid -> ex.reply(200, buildJsonObject { put("url", ex.page("portal", uid, null)) }.toString()) }
    }
    server.createContext("/app/auth/create-subscription-change-portal-session") { ex ->
        ex.signedIn { uid ->
            val priceId = ex.query()["priceId"] ?: return@signedIn ex.reply(400, "priceId is required", "text/plain")
            ex.reply(200, buildJsonObject { put("url", ex.page("change", uid, priceId)) }.toString())
        }
    }
    // The pages the sessions point at: they only say that no payment is taken here.
    server.createContext("/pay/") { ex -> ex.reply(200, "No payment is taken by this stand-in.", "text/plain") }
}

private fun HttpExchange.query(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

private fun HttpExchange.page(kind: String, uid: String, priceId: String?): String =
    "http://${requestHeaders.getFirst("Host")}/pay/$kind/${UUID.randomUUID()}?uid=$uid" + (priceId?.let { "&priceId=$it" } ?: "")

/** Runs [handle] with the uid of the ID token the caller sends; 401 without a valid, unexpired one. */
private fun HttpExchange.signedIn(handle: (String) -> Unit) {
    val token = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
    val claims = runCatching {
        Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).jsonObject
    }.getOrNull()
    val uid = claims?.get("sub")?.jsonPrimitive?.content
    val exp = claims?.get("exp")?.jsonPrimitive?.longOrNull ?: 0
    if (uid == null || exp * 1000 < System.currentTimeMillis()) reply(401, "A valid ID token is required", "text/plain")
    else handle(uid)
}
