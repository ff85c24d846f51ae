/*
 * Supplies the kuromoji Tokenizer with its dictionary binaries. load() fills resourceMap with one
 * stream per dictionary file and then builds the tokenizer, passing this object as its resolver,
 * so resource requests reach open(). Because open() removes what it returns, each stream is handed
 * out once per load. reset() clears the tokenizer and the streams so that load() can run again.
 */
package app.parser

import korlibs.io.stream.openSync
import korlibs.io.stream.readBytes
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import app.sync.HttpClients
import app.asset.resourcesRoot
import app.resource.TrieCursor
import env.ImageRequest
import korlibs.io.file.std.openAsZip
import korlibs.io.stream.toAsync
import kuromoji.Tokenizer
import korlibs.io.lang.Charsets
import korlibs.io.lang.toString
import korlibs.io.stream.SyncInputStream
import korlibs.io.stream.SyncStream
import java.io.FileNotFoundException

class DictionaryLoader : TrieCursor {
    private var tokenizer: Tokenizer? = null
    private val resourceMap = mutableMapOf<String, SyncStream>()

    /**
     * Removing the entry hands the stream to the caller. A second request for the same name, or an
     * unknown name, throws NullPointerException.
     */
    override fun open(resourceName: String): SyncInputStream {
        return resourceMap.remove(resourceName)!!
    }

    suspend fun reset() {
        tokenizer = null
        resourceMap.clear()
    }

    suspend fun load() {
        // Bundled dictionary files are used when all of them are present and valid;
        // otherwise the dictionary archive is downloaded and read instead.
        try {
            // If any single file is missing or turns out to be HTML, the whole set is taken from
            // the downloaded archive instead. Streams already stored are overwritten.
            for (name in dictionaryFiles) {
                val stream = resourcesRoot()[name].readAsSyncStream()
                if (isHtmlStream(stream)) {
                    throw FileNotFoundException("Invalid resource: $name")
                }
                resourceMap[name] = stream
            }
        } catch (e: FileNotFoundException) {
            // The base URL comes from an environment variable and falls back to a fixed default.
            val response = HttpClients.jsonDefaultClient.get((ImageRequest.getEnvString("RENDALIA_PARSER_BASE_URL") ?: "https://public-data.example/parser-new") + "/ja/zip/kuromoji.zip")
            if (!response.status.isSuccess()) {
                throw Exception("Failed to fetch ZIP file because ${response.status}, message: ${response.bodyAsText()}")
            }
            val reader = response.body<ByteArray>().openSync().toAsync().openAsZip()
            for (name in dictionaryFiles) {
                resourceMap[name] = reader[name].readAsSyncStream()
            }
        }
        tokenizer = Tokenizer.Builder().resolver(this).build()
    }

    /**
     * Reads up to the first 1024 bytes as UTF-8 and then rewinds to position 0, so the stored
     * stream is later read from its start.
     */
    fun isHtmlStream(stream: SyncStream): Boolean {
        val s = stream.readBytes(1024).toString(Charsets.UTF8)
        stream.position = 0L
        return s.startsWith("<!DOCTYPE html>") || s.contains("<html>")
    }

    /**
     * Throws if load() has not completed or reset() has cleared the tokenizer.
     */
    fun tokenize(text: String) = tokenizer!!.tokenize(text)

    companion object {
        // These names serve both as bundled resource paths and as entry names inside the archive.
        private val dictionaryFiles = listOf("fst.bin", "connectionCosts.bin", "tokenInfoDictionary.bin", "tokenInfoFeaturesMap.bin", "tokenInfoPartOfSpeechMap.bin", "tokenInfoTargetMap.bin", "characterDefinitions.bin", "unknownDictionary.bin")
    }
}
