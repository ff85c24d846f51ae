// Stand-in routes (see LocalServer.kt): the parser area's. They stand in for the public data host
// the parsers and user dictionaries download from:
// - RENDALIA_PARSER_BASE_URL = <server>/parser-new: /ja/zip/kuromoji.zip, the Japanese dictionary
//   files of the app's assets (src/main/assets, or the system property localserver.assets);
// - RENDALIA_DICTIONARY_BASE_URL = <server>/dicts: index.json and the dictionaries it names;
// - RENDALIA_DECONJUGATION_BASE_URL = <server>/deconjugation/: <lang>_conjugations.json(.zip).
// The last two serve the small files under stubs/localserver/data (or the system property
// localserver.data). A "<name>.zip" that is not there is zipped on request from the file or folder
// <name>, so the archives are the same files as the plain ones.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private val dataDir get() = File(System.getProperty("localserver.data") ?: "stubs/localserver/data")
private val assetsDir get() = File(System.getProperty("localserver.assets") ?: "src/main/assets")

private val kuromojiFiles = listOf(
    "fst.bin", "connectionCosts.bin", "tokenInfoDictionary.bin", "tokenInfoFeaturesMap.bin",
    "tokenInfoPartOfSpeechMap.bin", "tokenInfoTargetMap.bin", "characterDefinitions.bin", "unknownDictionary.bin"
)

private fun zipOf(files: List<File>): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        for (f in files) {
            // The file's own time, so the parts of one archive read in several requests match.
            zip.putNextEntry(ZipEntry(f.name).apply { time = f.lastModified() })
            zip.write(f.readBytes())
            zip.closeEntry()
        }
    }
    return bytes.toByteArray()
}

/**
 * Sends [bytes] the way a file host does: HEAD gives only the length, and a Range request
 * ("bytes=a-b", "bytes=a-", "bytes=-n") gives that part (korio's UrlVfs reads zips in parts).
 */
private fun HttpExchange.sendBytes(bytes: ByteArray, type: String) {
    responseHeaders.set("Accept-Ranges", "bytes")
    val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(requestHeaders.getFirst("Range") ?: "")
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Type", type)
        responseHeaders.set("Content-Length", bytes.size.toString())
        sendResponseHeaders(200, -1)
        close()
    } else if (range != null && range.value != "bytes=-") {
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) maxOf(0, bytes.size - b.toInt()) else minOf(a.toInt(), bytes.size)
        val end = if (a.isEmpty() || b.isEmpty()) bytes.size else minOf(b.toInt() + 1, bytes.size)
        responseHeaders.set("Content-Range", "bytes $start-${end - 1}/${bytes.size}")
        reply(206, bytes.copyOfRange(start, maxOf(start, end)), type)
    } else {
        reply(200, bytes, type)
    }
}

/** Serves [path] under [root]: the file itself, or a zip made of the file/folder without ".zip". */
private fun HttpExchange.serveFile(root: File, path: String) {
    val file = File(root, path).canonicalFile
    val unzipped = File(root, path.removeSuffix(".zip")).canonicalFile
    when {
        !file.path.startsWith(root.canonicalPath) -> reply(403, "Forbidden", "text/plain")
        file.isFile -> sendBytes(file.readBytes(), if (path.endsWith(".json")) "application/json" else "application/octet-stream")
        path.endsWith(".zip") && unzipped.isFile -> sendBytes(zipOf(listOf(unzipped)), "application/zip")
        path.endsWith(".zip") && unzipped.isDirectory ->
            sendBytes(zipOf(unzipped.listFiles()!!.filter { it.isFile }.sortedBy { it.name }), "application/zip")
        else -> reply(404, "Not found: $path", "text/plain")
    }
}

internal fun parserRoutes(server: HttpServer) {
    server.createContext("/parser-new/ja/zip/kuromoji.zip") { ex ->
        val files = kuromojiFiles.map { File(assetsDir, it) }
        if (files.all { it.isFile }) ex.sendBytes(zipOf(files), "application/zip")
        else ex.reply(404, "Dictionary files missing", "text/plain")
    }
    server.createContext("/dicts/") { ex -> ex.serveFile(File(dataDir, "dicts"), ex.requestURI.path.removePrefix("/dicts/")) }
    server.createContext("/deconjugation/") { ex ->
        ex.serveFile(File(dataDir, "deconjugation"), ex.requestURI.path.removePrefix("/deconjugation/"))
    }
}
