// Stand-in routes (see LocalServer.kt): the cloud area's. They stand in for the app's cloud
// functions for DeepL translation (RENDALIA_CLOUD_FUNCTION_BASE_URL + /app/auth/deepl-translate/)
// and subtitle translation (/translateSubtitles), for the subtitle service (/transcribe/), for Tatoeba's sentence search
// (RENDALIA_TATOEBA_URL + /en/api_v0/search) and for the AnkiConnect listener the Anki bridge posts
// to (RENDALIA_ANKI_CONNECT_URL + /receive). Translations go word for word through a table the
// stand-in is given (PUT /stand-in/words), Tatoeba searches the sentences it is given
// (PUT /stand-in/sentences), and AnkiConnect keeps the decks and notes it is sent, all in memory.
// The ClickMagick endpoint is a hidden string of the app and has no route here.
// The text-completion functions (/complete, streamed, and /complete-sync) are a plain stand-in, not a
// language model: the answer is made from the posted GPTMessage list, one line per message quoting it.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.net.URLDecoder

/** What the cloud stand-in is given and keeps; [clear] empties it (tests). */
object CloudStore {
    /** "from>to" (primary language subtags, e.g. "ja>en") -> word -> translation */
    val words = HashMap<String, MutableMap<String, String>>()
    /** Tatoeba sentences in Tatoeba's own JSON shape (text, lang, script, transcriptions, translations) */
    val sentences = mutableListOf<JsonObject>()
    val decks = linkedSetOf("Default")
    /** AnkiConnect note id -> the note as sent (deckName, modelName, fields, tags) */
    val notes = LinkedHashMap<Long, JsonObject>()

    @Synchronized
    fun clear() {
        words.clear(); sentences.clear(); notes.clear(); decks.clear(); decks += "Default"
    }

    fun table(from: String, to: String): Map<String, String>? = words[langKey(from) + ">" + langKey(to)]

    private fun langKey(code: String) = code.substringBefore('-').substringBefore('_').lowercase()
}

private val json = Json { ignoreUnknownKeys = true }

private fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

private fun isCjk(c: Char) = Character.UnicodeScript.of(c.code).let {
    it == Character.UnicodeScript.HAN || it == Character.UnicodeScript.HIRAGANA || it == Character.UnicodeScript.KATAKANA
}

/**
 * Word-for-word translation through [table]: at each place the longest word of the table that
 * starts there (whole words for spaced scripts) is replaced; anything else is copied. Returns the
 * text and the number of words replaced.
 */
internal fun translateWords(text: String, table: Map<String, String>): Pair<String, Int> {
    val out = StringBuilder()
    var replaced = 0
    var i = 0
    while (i < text.length) {
        val startsWord = i == 0 || !text[i - 1].isLetterOrDigit() || isCjk(text[i - 1]) || isCjk(text[i])
        val word = if (!startsWord) null else table.keys.filter { w ->
            w.isNotEmpty() && text.startsWith(w, i, ignoreCase = true) &&
                (i + w.length == text.length || !text[i + w.length].isLetterOrDigit() || isCjk(text[i + w.length - 1]))
        }.maxByOrNull { it.length }
        if (word == null) {
            out.append(text[i]); i++
        } else {
            if (out.isNotEmpty() && out.last().isLetterOrDigit()) out.append(' ')
            out.append(table.getValue(word)); i += word.length; replaced++
        }
    }
    return out.toString() to replaced
}

/** SRT/WebVTT cue numbers, timings and headers are kept; every other line is translated. */
private fun isSubtitleMarkup(line: String) =
    line.isBlank() || line.contains("-->") || line.trim().all { it.isDigit() } || line.startsWith("WEBVTT")

private fun ankiResult(result: JsonElement?, error: String? = null) = buildJsonObject {
    put("result", result ?: JsonNull)
    put("error", error?.let { JsonPrimitive(it) } ?: JsonNull)
}.toString()

private fun noteInfo(id: Long, note: JsonObject) = buildJsonObject {
    put("noteId", id)
    put("modelName", note["modelName"] ?: JsonPrimitive(""))
    put("tags", note["tags"] ?: JsonArray(emptyList()))
    put("fields", JsonObject(note["fields"]?.jsonObject.orEmpty().entries.mapIndexed { order, (name, value) ->
        name to buildJsonObject { put("value", value); put("order", order) }
    }.toMap()))
}

/** One AnkiConnect request ({action, version, params}) against the kept decks and notes. */
@Synchronized
private fun anki(request: JsonObject): String {
    val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())
    fun addNote(note: JsonObject): Long {
        val deck = note["deckName"]?.jsonPrimitive?.content
        if (deck == null || deck !in CloudStore.decks) throw IllegalArgumentException("deck was not found: $deck")
        val id = (CloudStore.notes.keys.maxOrNull() ?: System.currentTimeMillis()) + 1
        CloudStore.notes[id] = note
        return id
    }
    return try {
        when (val action = request["action"]?.jsonPrimitive?.content) {
            "version" -> ankiResult(JsonPrimitive(6))
            "deckNames" -> ankiResult(JsonArray(CloudStore.decks.map { JsonPrimitive(it) }))
            "createDeck" -> {
                CloudStore.decks += params.getValue("deck").jsonPrimitive.content
                ankiResult(JsonPrimitive(CloudStore.decks.indexOf(params.getValue("deck").jsonPrimitive.content) + 1L))
            }
            "addNote" -> ankiResult(JsonPrimitive(addNote(params.getValue("note").jsonObject)))
            // Like AnkiConnect, a note that cannot be added gives null in its place.
            "addNotes" -> ankiResult(JsonArray(params.getValue("notes").jsonArray.map {
                runCatching { JsonPrimitive(addNote(it.jsonObject)) }.getOrDefault(JsonNull)
            }))
            "findNotes" -> {
                val query = params["query"]?.jsonPrimitive?.content ?: ""
                val deck = Regex("deck:\"?([^\"]+)\"?").find(query)?.groupValues?.get(1)
                ankiResult(JsonArray(CloudStore.notes.filter { (_, n) ->
                    deck == null || n["deckName"]?.jsonPrimitive?.content == deck
                }.keys.map { JsonPrimitive(it) }))
            }
            "notesInfo" -> ankiResult(JsonArray(params.getValue("notes").jsonArray.mapNotNull { id ->
                id.jsonPrimitive.longOrNull?.let { n -> CloudStore.notes[n]?.let { noteInfo(n, it) } }
            }))
            else -> ankiResult(null, "unsupported action: $action")
        }
    } catch (e: Exception) {
        ankiResult(null, e.message ?: e.toString())
    }
}

internal fun cloudRoutes(server: HttpServer) {
    server.createContext("/stand-in/words") { ex ->
        val q = ex.query()
        val table = json.parseToJsonElement(ex.bodyText()).jsonObject.mapValues { it.value.jsonPrimitive.content }
        synchronized(CloudStore) {
            CloudStore.words.getOrPut(q.getValue("from") + ">" + q.getValue("to")) { HashMap() } += table
        }
        ex.reply(204, ByteArray(0))
    }
    server.createContext("/stand-in/sentences") { ex ->
        val list = json.parseToJsonElement(ex.bodyText()).jsonArray.map { it.jsonObject }
        synchronized(CloudStore) { CloudStore.sentences += list }
        ex.reply(204, ByteArray(0))
    }

    // DeepL through the app's cloud function: the text is the body, the languages are parameters.
    server.createContext("/app/auth/deepl-translate/") { ex ->
        val q = ex.query()
        val source = q["sourceLanguage"] ?: ""
        val target = q["targetLanguage"] ?: ""
        val table = CloudStore.table(source, target)
        when {
            ex.requestMethod != "POST" -> ex.reply(405, "POST only", "text/plain")
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() != true ->
                ex.reply(401, "Unauthorized", "text/plain")
            table == null -> ex.reply(400, "No translation from $source to $target", "text/plain")
            else -> ex.reply(200, buildJsonObject {
                put("text", translateWords(ex.bodyText(), table).first)
                put("detectedSourceLang", source.uppercase())
            }.toString())
        }
    }

    // The subtitle service (RENDALIA_WHISPER_URL + /transcribe/): a multipart upload of a "file" and
    // its "language"; the lines streamed back name the language and the file with its size.
    server.createContext("/transcribe/") { ex ->
        val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val language = Regex("name=\"?language\"?[^\\n]*\\r?\\n(?:[^\\r\\n]+\\r?\\n)*\\r?\\n([^\\r\\n]*)").find(body)?.groupValues?.get(1)
        val file = Regex("filename=\"([^\"]*)\"").find(body)?.groupValues?.get(1)
        when {
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() != true ->
                ex.reply(401, "Unauthorized", "text/plain")
            file == null || language == null -> ex.reply(400, "file and language are required", "text/plain")
            else -> ex.reply(200, "[$language] $file\n${body.length} bytes received", "text/plain")
        }
    }

    server.createContext("/translateSubtitles") { ex ->
        val req = json.parseToJsonElement(ex.bodyText()).jsonObject
        val from = req["fromLangCode"]?.jsonPrimitive?.content ?: ""
        val to = req["toLangCode"]?.jsonPrimitive?.content ?: ""
        val table = CloudStore.table(from, to)
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.isNotBlank() != true) {
            ex.reply(401, "Unauthorized", "text/plain")
        } else if (table == null) {
            ex.reply(400, "No translation from $from to $to", "text/plain")
        } else {
            // Tokens are counted as the words of the text lines read and written.
            var inputTokens = 0
            var outputTokens = 0
            val lines = (req["subtitles"]?.jsonPrimitive?.content ?: "").lines().map { line ->
                if (isSubtitleMarkup(line)) line else {
                    val out = translateWords(line, table).first
                    inputTokens += line.split(Regex("\\s+")).count { it.isNotBlank() }
                    outputTokens += out.split(Regex("\\s+")).count { it.isNotBlank() }
                    out
                }
            }
            ex.reply(200, buildJsonObject {
                put("translatedSubtitles", lines.joinToString("\n"))
                put("metrics", buildJsonObject {
                    put("inputTokens", inputTokens); put("outputTokens", outputTokens); put("cost", 0.0)
                })
            }.toString())
        }
    }

    // Tatoeba: sentences in the language `from` whose text holds the query (quotes mark a phrase).
    server.createContext("/en/api_v0/search") { ex ->
        val q = ex.query()
        val phrase = (q["query"] ?: "").trim().removeSurrounding("\"")
        val found = synchronized(CloudStore) {
            CloudStore.sentences.filter {
                it["lang"]?.jsonPrimitive?.content == q["from"] && it["text"]?.jsonPrimitive?.content?.contains(phrase) == true
            }
        }
        ex.reply(200, buildJsonObject {
            put("paging", buildJsonObject { put("Sentences", buildJsonObject { put("count", found.size) }) })
            put("results", JsonArray(found))
        }.toString())
    }

    // Text completion: the body is the GPTMessage list; /complete streams the answer a word at a time.
    for (path in listOf("/complete", "/complete-sync")) server.createContext(path) { ex ->
        val messages = json.parseToJsonElement(ex.bodyText()).jsonArray.map { it.jsonObject }
        val answer = messages.joinToString("\n") {
            "${it["role"]?.jsonPrimitive?.content} said: ${it["content"]?.jsonPrimitive?.content}"
        }
        if (messages.isEmpty()) ex.reply(400, "No messages to complete", "text/plain")
        else if (path == "/complete-sync") ex.reply(200, answer, "text/plain")
        else {
            ex.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { out ->
                for (piece in answer.split(Regex("(?<=\\s)"))) {
                    out.write(piece.toByteArray()); out.flush(); Thread.sleep(20)
                }
            }
        }
    }

    server.createContext("/receive") { ex ->
        val request = runCatching { json.parseToJsonElement(ex.bodyText()).jsonObject }.getOrNull()
        if (request == null) ex.reply(400, ankiResult(null, "invalid request")) else ex.reply(200, anki(request))
    }
}
