// Stand-in routes (see LocalServer.kt): the audio search hosts AudioProvider asks (the `audioHost` and
// `sentenceAudioHost` settings: pitch audio, Forvo and TTS workers). GET /audio/<lang>/<word>[/<reading>]
// answers the AudioResult list of the table it is given (PUT /stand-in/audio) for that word, or 404.
// Nobody speaks here: each result's audio file, served at /stand-in/audio-files/<n>.wav, is a tone
// per character of the result's reading (else its word), made when the table is given.
package localserver

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.ByteArrayOutputStream
import kotlin.math.sin

/** What the audio stand-in is given; [clear] empties it (tests). */
object AudioStore {
    /** One held result: its language, its AudioResult fields without url, and its audio file. */
    class Entry(val lang: String, val result: JsonObject, val wav: ByteArray)

    val entries = mutableListOf<Entry>()

    @Synchronized
    fun clear() = entries.clear()
}

/** An 8 kHz, 8-bit mono WAV file: 0.2 s of a sine tone per character of [text], its pitch from the character. */
internal fun toneWav(text: String): ByteArray {
    val rate = 8000
    val samples = text.flatMap { c -> (0 until rate / 5).map { i -> (128 + 100 * sin(2 * Math.PI * (200 + c.code % 600) * i / rate)).toInt().toByte() } }
    fun ByteArrayOutputStream.int(v: Int, size: Int) = repeat(size) { write(v shr (8 * it) and 0xff) }
    return ByteArrayOutputStream().apply {
        write("RIFF".toByteArray()); int(36 + samples.size, 4); write("WAVEfmt ".toByteArray())
        int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate, 4); int(1, 2); int(8, 2)
        write("data".toByteArray()); int(samples.size, 4); write(samples.toByteArray())
    }.toByteArray()
}

internal fun audioRoutes(server: HttpServer) {
    // A JSON list of {"lang", and AudioResult's fields but url: origin, word, reading, username, gender, country, pitch}.
    server.createContext("/stand-in/audio") { ex ->
        val list = Json.parseToJsonElement(ex.bodyText()).jsonArray.map { it.jsonObject }
        val made = list.map { r ->
            val said = (r["reading"] ?: r.getValue("word")).jsonPrimitive.content
            AudioStore.Entry(r.getValue("lang").jsonPrimitive.content, JsonObject(r - "lang"), toneWav(said))
        }
        synchronized(AudioStore) { AudioStore.entries += made }
        ex.reply(204, ByteArray(0))
    }
    server.createContext("/stand-in/audio-files/") { ex ->
        val n = ex.requestURI.path.substringAfterLast('/').removeSuffix(".wav").toIntOrNull()
        val wav = synchronized(AudioStore) { n?.let { AudioStore.entries.getOrNull(it)?.wav } }
        if (wav == null) ex.reply(404, "No such audio file", "text/plain") else ex.reply(200, wav, "audio/wav")
    }
    server.createContext("/audio/") { ex ->
        val parts = ex.requestURI.path.removePrefix("/audio/").split('/')
        val (lang, word) = parts[0] to parts.getOrElse(1) { "" }
        val reading = parts.getOrNull(2)
        val base = "http://" + ex.requestHeaders.getFirst("Host")
        val found = synchronized(AudioStore) {
            AudioStore.entries.withIndex().filter { (_, e) ->
                e.lang == lang && e.result["word"]?.jsonPrimitive?.content == word &&
                    (reading == null || e.result["reading"]?.jsonPrimitive?.content == reading)
            }.map { (n, e) -> JsonObject(e.result + ("url" to JsonPrimitive("$base/stand-in/audio-files/$n.wav"))) }
        }
        if (found.isEmpty()) ex.reply(404, "No audio for $lang/$word" + (reading?.let { "/$it" } ?: ""), "text/plain")
        else ex.reply(200, JsonArray(found).toString())
    }
}
