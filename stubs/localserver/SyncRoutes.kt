// Stand-in routes (see LocalServer.kt): the sync area's. They stand in for the app's own sync
// backend (SYNC_SERVER_HOST), the presigned-URL service for force sync and backups
// (FORCE_SYNC_HOST), the file worker (FILE_SYNC_WORKER_HOST) and the log forwarder
// (LOG_FORWARD_URL). All state is kept in memory, per caller (the bearer token it sends).
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URLConnection
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID

/** What the stand-in keeps; [SyncStore.clear] empties it (tests). */
object SyncStore {
    /** One synced row as the server holds it: the row and the server time it arrived. */
    class Row(val json: JsonObject, val stamp: Long)

    /** user -> section of the SyncObject -> row key -> row */
    val rows = HashMap<String, HashMap<String, LinkedHashMap<String, Row>>>()
    /** user -> the gzipped database uploaded by force sync */
    val forceDb = HashMap<String, ByteArray>()
    /** user -> database backups uploaded (gzipped) or made on the server, oldest first */
    val backups = HashMap<String, MutableList<ByteArray>>()
    /** presigned id -> (user, what the URL is for) */
    val presigned = HashMap<String, Pair<String, String>>()
    /** user -> category -> file name -> (file info, bytes) */
    val files = HashMap<String, HashMap<String, LinkedHashMap<String, Pair<JsonObject, ByteArray>>>>()
    val logReports = mutableListOf<String>()
    private var lastStamp = 0L

    /** Strictly increasing server time in ms, so rows pushed in one millisecond still order. */
    fun stamp(): Long {
        val now = System.currentTimeMillis()
        lastStamp = if (now > lastStamp) now else lastStamp + 1
        return lastStamp
    }

    @Synchronized
    fun clear() {
        rows.clear(); forceDb.clear(); backups.clear(); presigned.clear(); files.clear(); logReports.clear()
    }
}

private val json = Json { ignoreUnknownKeys = true }

/** The sections of the client's SyncObject that hold lists of rows, with the fields that key a row. */
private val sectionKeys = mapOf(
    "decks" to listOf("id"),
    "cardTypes" to listOf("id"),
    "cards" to listOf("id"),
    "cardWordRelations" to listOf("cardId", "dictForm", "secondary", "partOfSpeech", "language"),
    "vacations" to listOf("id"),
    "reviews" to listOf("id"),
    "words" to listOf("dictForm", "secondary", "partOfSpeech", "language"),
    "keyValue" to listOf("key"),
    "learningMaterials" to listOf("id"),
    "lessons" to listOf("id"),
    "reviewHistory" to listOf("id"),
    "wordHistory" to listOf("id"),
)

private fun JsonObject.long(name: String): Long = (this[name] as? JsonPrimitive)?.longOrNull ?: 0L

/**
 * The caller: the uid in the bearer token. An ID token (a JWT, as the sign-in stand-in issues)
 * gives its user_id/sub claim; the force-sync, backup and file calls send the uid itself.
 */
private fun HttpExchange.bearer(): String? {
    val token = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        ?: return null
    val parts = token.split('.')
    if (parts.size != 3) return token
    val claims = json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')))).jsonObject
    return (claims["user_id"] ?: claims["sub"])?.jsonPrimitive?.content
}

private fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

/** The base URL this server was reached under, for the URLs it hands out. */
private fun HttpExchange.base(): String =
    "http://" + (requestHeaders.getFirst("Host") ?: "127.0.0.1:${localAddress.port}")

/** Runs [handle] for an authorised caller, answering 401 without a bearer token and 500 on an error. */
private fun HttpServer.route(path: String, handle: HttpExchange.(user: String) -> Unit) {
    createContext(path) { ex ->
        try {
            val user = ex.bearer()
            if (user == null) ex.reply(401, "Missing bearer token", "text/plain")
            else synchronized(SyncStore) { ex.handle(user) }
        } catch (e: Exception) {
            ex.reply(500, e.toString(), "text/plain")
        } finally {
            ex.close()
        }
    }
}

/** Keeps each pushed row unless the held one is newer (the same rule as the client's upserts). */
private fun keepRows(user: String, sync: JsonObject) {
    val stamp = SyncStore.stamp()
    val store = SyncStore.rows.getOrPut(user) { HashMap() }
    for ((section, keyFields) in sectionKeys) {
        val list = sync[section] as? JsonArray ?: continue
        val held = store.getOrPut(section) { LinkedHashMap() }
        for (element in list) {
            val row = element.jsonObject
            val key = keyFields.joinToString("\t") { row[it]?.jsonPrimitive?.content ?: "" }
            val old = held[key]?.json
            if (old == null || row.long("mod") > old.long("mod") || row.long("del") > old.long("del")) {
                held[key] = SyncStore.Row(row, stamp)
            }
        }
    }
    val config = sync["config"]
    if (config is JsonObject) {
        val held = store.getOrPut("config") { LinkedHashMap() }
        val old = held[""]?.json
        if (old == null || config.long("mod") > old.long("mod")) held[""] = SyncStore.Row(config, stamp)
    }
}

/** The rows that arrived after [since] as a SyncObject, each with serverMod set to its arrival time. */
private fun syncObject(sections: Map<String, Collection<SyncStore.Row>>, since: Long): JsonObject =
    buildJsonObject {
        for ((section, rows) in sections) {
            val newer = rows.filter { it.stamp > since }.map { row ->
                JsonObject(row.json + ("serverMod" to JsonPrimitive(row.stamp)))
            }
            if (section == "config") newer.firstOrNull()?.let { put("config", it) }
            else put(section, JsonArray(newer))
        }
    }

/** Learning materials from every user's pushed rows (newest row per id): the course catalog. */
private fun catalog(section: String): Collection<SyncStore.Row> {
    val byId = LinkedHashMap<String, SyncStore.Row>()
    for (store in SyncStore.rows.values) {
        for ((key, row) in store[section] ?: continue) {
            val old = byId[key]
            if (old == null || row.json.long("mod") > old.json.long("mod")) byId[key] = row
        }
    }
    return byId.values
}

/** A URL on this server (the /presigned/ route) that does [kind] for [user], without a token. */
private fun HttpExchange.presign(user: String, kind: String): String {
    val id = UUID.randomUUID().toString()
    SyncStore.presigned[id] = user to kind
    return "${base()}/presigned/$id"
}

internal fun syncRoutes(server: HttpServer) {
    // SYNC_SERVER_HOST/sync: GET ?timestamp=T pulls every row that arrived after T; POST keeps the
    // pushed SyncObject's rows.
    server.route("/sync") { user ->
        when (requestMethod) {
            "GET" -> {
                val since = query()["timestamp"]?.toLongOrNull() ?: 0L
                val store = SyncStore.rows[user] ?: HashMap()
                reply(200, syncObject(store.mapValues { it.value.values }, since).toString())
            }
            "POST" -> {
                keepRows(user, json.parseToJsonElement(bodyText()).jsonObject)
                reply(200, "{}")
            }
            else -> reply(405, "", "text/plain")
        }
    }
    // The course catalog: the learning materials any user has pushed.
    server.route("/learning-material-meta-information") { _ ->
        reply(200, syncObject(mapOf("learningMaterials" to catalog("learningMaterials")), 0L).toString())
    }
    // One course: its material row, decks, lessons, the cards in them, their card types and word
    // relations, as far as they arrived after ?timestamp.
    server.route("/learning-material/") { _ ->
        val id = requestURI.path.substringAfterLast('/').toLong()
        val since = query()["timestamp"]?.toLongOrNull() ?: 0L
        val material = catalog("learningMaterials").filter { it.json.long("id") == id }
        val decks = catalog("decks").filter { it.json.long("learningMaterialId") == id }
        val lessons = catalog("lessons").filter { it.json.long("learningMaterialId") == id }
        val deckIds = decks.map { it.json.long("id") }.toSet()
        val lessonIds = lessons.map { it.json.long("id") }.toSet()
        val cards = catalog("cards").filter {
            it.json.long("deckId") in deckIds || it.json.long("lessonId") in lessonIds
        }
        val cardIds = cards.map { it.json.long("id") }.toSet()
        val typeIds = cards.map { it.json.long("cardTypeId") }.toSet()
        val relations = catalog("cardWordRelations").filter { it.json.long("cardId") in cardIds }
        val types = catalog("cardTypes").filter { it.json.long("id") in typeIds }
        val sections = mapOf(
            "learningMaterials" to material, "decks" to decks, "lessons" to lessons, "cards" to cards,
            "cardTypes" to types, "cardWordRelations" to relations,
        )
        reply(200, syncObject(sections, since).toString())
    }

    // FORCE_SYNC_HOST: each answers a presigned URL (text) that the client then uses without a token.
    server.route("/db-force-sync-upload-url") { user -> reply(200, presign(user, "force-upload"), "text/plain") }
    server.route("/db-force-sync-download-url") { user ->
        if (SyncStore.forceDb[user] == null) reply(404, "No database uploaded", "text/plain")
        else reply(200, presign(user, "force-download"), "text/plain")
    }
    server.route("/db-force-sync-delete-url") { user -> reply(200, presign(user, "force-delete"), "text/plain") }
    server.route("/db-backup-url") { user ->
        val q = query()
        if (q["target_device"].isNullOrEmpty() || q["migration_version"].isNullOrEmpty())
            reply(400, "target_device and migration_version are required", "text/plain")
        else reply(200, presign(user, "backup"), "text/plain")
    }
    // A backup made on the server: a copy of the database held for the user.
    server.route("/db-server-backup") { user ->
        SyncStore.forceDb[user]?.let { SyncStore.backups.getOrPut(user) { mutableListOf() }.add(it) }
        reply(200, "", "text/plain")
    }
    server.createContext("/presigned/") { ex ->
        try {
            synchronized(SyncStore) {
                val (user, kind) = SyncStore.presigned[ex.requestURI.path.substringAfterLast('/')]
                    ?: return@synchronized ex.reply(403, "Unknown or used URL", "text/plain")
                when ("${ex.requestMethod} $kind") {
                    "PUT force-upload" -> { SyncStore.forceDb[user] = ex.requestBody.readBytes(); ex.reply(200, "", "text/plain") }
                    "PUT backup" -> {
                        SyncStore.backups.getOrPut(user) { mutableListOf() }.add(ex.requestBody.readBytes())
                        ex.reply(200, "", "text/plain")
                    }
                    "GET force-download" -> ex.reply(200, SyncStore.forceDb[user] ?: ByteArray(0), "application/octet-stream")
                    "DELETE force-delete" -> {
                        SyncStore.forceDb.remove(user); SyncStore.rows.remove(user)
                        ex.reply(200, "", "text/plain")
                    }
                    else -> ex.reply(405, "", "text/plain")
                }
            }
        } catch (e: Exception) {
            ex.reply(500, e.toString(), "text/plain")
        } finally {
            ex.close()
        }
    }

    // FILE_SYNC_WORKER_HOST/data/{category}: GET lists the caller's files (FileInfo[]);
    // PUT /data/{category}/{fileName}?displayName&fromLanguage&toLanguage keeps the bytes and
    // answers {filePath}; GET /data/{category}/{fileName} (the filePath) gives them back.
    server.route("/data/") { user ->
        val parts = requestURI.path.removePrefix("/data/").split('/', limit = 2)
        val category = parts[0]
        val byName = SyncStore.files.getOrPut(user) { HashMap() }.getOrPut(category) { LinkedHashMap() }
        when {
            parts.size == 1 && requestMethod == "GET" ->
                reply(200, JsonArray(byName.values.map { it.first }).toString())
            parts.size == 2 && (requestMethod == "PUT" || requestMethod == "POST") -> {
                val name = parts[1]
                val bytes = requestBody.readBytes()
                val q = query()
                val info = buildJsonObject {
                    put("id", UUID.randomUUID().toString())
                    put("userId", user)
                    put("category", category)
                    put("fileName", name)
                    put("displayName", q["displayName"] ?: name)
                    put("fileSize", bytes.size)
                    put("dateAdded", (System.currentTimeMillis() / 1000).toInt())
                    put("md5", java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) })
                    put("fromLanguage", q["fromLanguage"] ?: "")
                    put("toLanguage", q["toLanguage"] ?: "")
                    put("filePath", "$category/$name")
                }
                byName[name] = info to bytes
                reply(200, buildJsonObject { put("filePath", "$category/$name") }.toString())
            }
            parts.size == 2 && requestMethod == "GET" -> {
                val file = byName[parts[1]]
                if (file == null) reply(404, "No such file", "text/plain")
                else reply(200, file.second, URLConnection.guessContentTypeFromName(parts[1]) ?: "application/octet-stream")
            }
            else -> reply(405, "", "text/plain")
        }
    }

    // LOG_FORWARD_URL: user reports (text) are kept.
    server.route("/log") { _ ->
        SyncStore.logReports.add(bodyText())
        reply(200, "", "text/plain")
    }
}
