/*
 * Installs language resources into a SearchService and answers dictionary lookups from them. The
 * public install methods run their work as async children of scope2, so cancelAll can stop them,
 * and end in installFromZipDataStatic or installFromUrl, which separate plain JSON from ZIP
 * archives and route by QuataLioType to a format installer. The frequency and entry installers
 * store a QuataLioInfo marked unfinished to get the id their entries reference, save entries chunk
 * by chunk through convertEntries, then mark the info finished, report DONE and emit a page event.
 * Lookups read a per-language profile from preferences, expand the query, group the matching rows
 * and sort them.
 */
package quatalio

import app.sync.CoreScope
import co.touchlab.kermit.Logger
import app.sync.BaseRepository
import core.DebugPrinter
import core.JapaneseNormalizer
import app.sync.NamedContent
import app.sync.PlatformContext
import app.sync.ComponentScope
import app.sync.checkStreamSize
import app.sync.isZipFile
import core.katakanaToHiragana
import core.openZipFileSystem
import app.sync.runWithContext
import encoding.decodeBase64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.okio.decodeBufferedSourceToSequence
import okio.Buffer
import vfs.VirtualFile
import java.io.IOException
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.time.TimeSource
import app.sync.prepareInstallation
import app.sync.toResourceName
import co.touchlab.kermit.Severity
import app.sync.EnhancedToken
import app.sync.HttpClients
import io.ktor.client.call.body
import io.ktor.client.plugins.onDownload
import io.ktor.client.request.get
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The same ComponentScope goes to BaseRepository and to the SearchService below, and
 * platformContext is the context that raw-content installs and resolveAndInstall run under.
 */
class QuataLioManager(instance: ComponentScope, private val platformContext: PlatformContext) : BaseRepository(instance) {
    /**
     * JSON_ARRAY ranks entries by their position in the list, while TERM_META_BANK reads each
     * entry's frequency from element 2 of its array.
     */
    enum class FormatType { JSON_ARRAY, TERM_META_BANK }

    private val logger = Logger(CoreScope.loggerConfig(), "Core - QuataLioMgr")

    /**
     * Because this is a SupervisorJob, a failed install fails only its own Deferred and leaves the
     * job and any sibling installs running.
     */
    private val job = SupervisorJob()
    /**
     * Every asynchronous install is started with async in this scope on Dispatchers.Default, which
     * is what lets cancelAll reach it.
     */
    private val scope2: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    /**
     * All persistence and every search query of this class goes through this store.
     */
    private val store = SearchService(instance)

    // Events to the page go out through the RPC dispatcher as {"event": name, "result": value}.
    private val eventBus = object {
        fun sendEvent(name: String, value: Boolean) =
            getRpcDispatcher().emit(buildJsonObject { put("event", name); put("result", value) })
    }

    // Downloads a whole resource, reporting the bytes received so far and the total when known.
    private val downloader = object {
        // body() collects the whole response into one ByteArray before returning, so the callback
        // is the only sign of progress while the download runs.
        suspend fun download(url: String, onProgress: (Long, Long?) -> Unit): ByteArray =
            HttpClients.basicClient.get(url) { onDownload { received, total -> onProgress(received, total) } }.body()
    }

    /**
     * Entry for content already in memory; the language code is normalized here, so the installers
     * below always see "zh" for every Chinese variant.
     */
    private suspend fun installFromZipDataStatic(
        langCode: String,
        content: NamedContent,
        name: String?,
        tag: String,
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)?
    ): String {
        // The content is rejected before any parsing when checkStreamSize fails; the exception
        // message states the four-byte minimum.
        if (!checkStreamSize(content)) {
            throw ResourceException("Invalid data, size is less than 4 bytes")
        }

        // Plain JSON has a leading UTF-8 byte order mark removed before parsing, while ZIP content
        // goes on unchanged and is opened as an archive.
        return if (!isZipFile(content)) {
            installByType(normalizeLangCode(langCode), stripBom(content.content), name, tag, type, onProgress)
        } else {
            installZipArchive(normalizeLangCode(langCode), content, name, tag, type, onProgress)
        }
    }

    // All Chinese variants share the "zh" resources
    public fun normalizeLangCode(langCode: String): String {
        // The check is a prefix match: "zh-TW" and "zh-Hant" both become "zh", and every code that
        // does not start with "zh" is returned unchanged.
        return if (langCode.startsWith("zh")) {
            "zh"
        } else {
            langCode
        }
    }

    /**
     * Routes raw JSON bytes to the installer for the type and passes version 1 in every case; the
     * when has no else, so each QuataLioType value needs its own branch here.
     */
    @Throws(ResourceException::class)
    private suspend fun installByType(
        langCode: String,
        bytes: ByteArray,
        name: String?,
        tag: String,
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)?
    ): String {
        return when (type) {
            QuataLioType.FREQUENCY ->
                installFrequencyList(
                    langCode,
                    bytes,
                    name, tag,
                    1,
                    onProgress
                )

            QuataLioType.VOCABULARY ->
                installVocabulary(
                    langCode, bytes, name, 1, onProgress,
                )

            QuataLioType.ENTRIES ->
                installRendaliaDictionary(
                    langCode,
                    bytes,
                    name, tag,
                    1,
                    onProgress
                )
        }
    }

    /**
     * Opens the bytes as an archive and decides from the file names which installer runs; the
     * branches are checked in order, so the single-file case wins over the name and type checks.
     */
    @Throws(ResourceException::class, IOException::class)
    private suspend fun installZipArchive(
        langCode: String,
        content: NamedContent,
        name: String?,
        tag: String,
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)?
    ): String {
        logger.i { "Installing from zip data with name $name" }

        var vfs: VirtualFile = openZipFileSystem(content)
        val zipFileList = vfs.list()
        logger.d { "zipFileList: $zipFileList" }

        // Archives that wrap everything in one folder are read from inside that folder
        if (zipFileList.size == 1) {
            // Only a lone directory is descended into; a lone file stays at the root and is
            // handled by the single-file branch below.
            if (vfs.child(zipFileList[0]).isDirectory()) {
                vfs = vfs.child(zipFileList[0])
            }
        }

        val fileList = vfs.list()
        logger.d { "vfs: $vfs with fileList: $fileList" }

        // index.json only tells a single data file apart from a multi-file archive; its contents
        // are never read here.
        val containsIndex = fileList.contains("index.json")
        val resolvedName = name ?: ""

        return when {
            // A single non-index file is treated like plain JSON, with its byte order mark
            // stripped, and receives the nullable name as given, so a null name only fails later
            // inside the chosen installer.
            !containsIndex && fileList.size == 1 -> {
                val bytes = stripBom(vfs.child(fileList[0]).readBytes())
                installByType(langCode, bytes, name, tag, type, onProgress)
            }

            // Every other archive needs a non-blank name; null becomes "" above, so null and blank
            // names both end here.
            resolvedName.isBlank() ->
                throw ResourceException("No name for dictionary supplied")

            type == QuataLioType.FREQUENCY -> {
                if (!fileList.contains("frequencies.json") && !fileList.contains("term_meta_bank_1.json")) {
                    throw ResourceException("Missing frequency files for resource type FREQUENCY, possible candidates: term_meta_bank_1.json, frequencies.json")
                }

                // When both candidates are present, frequencies.json wins; only
                // term_meta_bank_1.json is read, never later numbered banks.
                val fileName = if (!fileList.contains("frequencies.json")) {
                    "term_meta_bank_1.json"
                } else {
                    "frequencies.json"
                }

                logger.d { "Installing frequency" }

                val bytes = vfs.child(fileName).readBytes()
                // The format follows the chosen file name: term_meta_bank_1.json is read as
                // TERM_META_BANK and frequencies.json as JSON_ARRAY.
                val format = if (fileName == "term_meta_bank_1.json") FormatType.TERM_META_BANK else FormatType.JSON_ARRAY

                // Archive installs use the default tag of the caller and the default version 1,
                // and unlike the single-file branch the bytes are parsed without removing a byte
                // order mark.
                installFrequencyList(langCode, bytes, resolvedName, tag, onProgress = onProgress, format = format)
            }

            type == QuataLioType.VOCABULARY -> {
                if (!fileList.contains("vocabularies.json")) {
                    throw ResourceException("Missing vocabularies.json for resource type VOCABULARY")
                }

                logger.d { "Installing vocabularies.json" }

                val bytes = vfs.child("vocabularies.json").readBytes()
                installVocabulary(langCode, bytes, resolvedName, onProgress = onProgress)
            }

            type == QuataLioType.ENTRIES -> {
                logger.d { "Installing entries" }
                installEntryFiles(fileList, vfs, resolvedName, tag, langCode = langCode, onProgress = onProgress)
            }

            else -> throw ResourceException("Unknown ZIP format")
        }
    }

    /**
     * Stores a whole frequency list under a new resource id; the array is parsed in full before
     * any entry is saved.
     */
    @Throws(ResourceException::class)
    private suspend fun installFrequencyList(
        langCode: String,
        bytes: ByteArray,
        name: String? = null,
        tag: String = "",
        type: Int = 1,
        onProgress: ((QuataLioProgress) -> Unit)? = null,
        format: FormatType = FormatType.JSON_ARRAY
    ): String {

        logger.i { "Installing frequency JSON array: $name for language $langCode" }
        val array = parseJsonArray(bytes)

        // The name check comes after parsing, so malformed JSON is reported before a missing name.
        if (name == null) {
            throw ResourceException("Name is required for JSON Array")
        }

        // The stored name drops the last extension: "core.v2.json" becomes "core.v2", and a name
        // without a dot is kept whole.
        var info = QuataLioInfo(
            name = name.substringBeforeLast('.'),
            type = QuataLioType.FREQUENCY,
            languageSrc = langCode,
            version = type,
            tagName = tag,
            installationFinished = false
        )

        // The first write yields the id that every entry row references; the same info, with this
        // id, is written again at the end with installationFinished set.
        info = info.copy(id = persistResourceInfo(info))

        // Entries without an explicit frequency are ranked by their position in the list
        var rank = 0L
        val total = array.size
        // Progress is reported before each chunk of 10000 is saved. For example, 25000 plain
        // entries give progress 0.0, 0.4 and 0.8, and then DONE at 1.0.
        for (chunk in array.chunked(10000)) {
            onProgress?.invoke(
                QuataLioProgress(
                    name = info.name,
                    resourceType = "FREQUENCY",
                    state = QuataLioInstallState.DATABASE_INSERT,
                    progress = rank.toDouble() / total,
                    totalSize = total.toLong()
                )
            )

            // Only arrays and primitives become entries; objects and other elements are dropped
            // from the chunk.
            val entries = chunk.mapNotNull { element ->
                when (element) {
                    is JsonArray -> when (format) {
                        FormatType.JSON_ARRAY -> {
                            val size = element.size
                            val resourceId = info.id
                            val term = element[0].jsonPrimitive.content
                            // Array shape by size: ["a"] gives term a with an empty reading;
                            // ["a","b"] gives reading b; ["a","b","c"] gives term a, alternate b
                            // and reading c, with the reading converted from katakana to hiragana.
                            val rawReading = if (size > 1) {
                                element[if (size > 2) 2 else 1].jsonPrimitive.content
                            } else {
                                ""
                            }
                            val reading = katakanaToHiragana(rawReading)
                            val altTerm = if (size > 2) element[1].jsonPrimitive.content else ""
                            // rank++ hands out 0, 1, 2 … in list order, so a lower frequency value
                            // means an earlier position, and dropped elements do not use up a
                            // rank.
                            QuataLioEntry(
                                quataLioId = resourceId,
                                term = term,
                                termAlt = altTerm,
                                reading = reading,
                                frequency = rank++
                            )
                        }

                        // The frequency comes from element 2 as a number; a non-primitive there
                        // makes jsonPrimitive throw IllegalArgumentException, and a non-numeric
                        // value makes toLong throw NumberFormatException.
                        FormatType.TERM_META_BANK -> QuataLioEntry(
                            quataLioId = info.id,
                            term = element[0].jsonPrimitive.content,
                            termAlt = "",
                            reading = "",
                            frequency = element[2].jsonPrimitive.content.toLong()
                        )
                    }

                    is JsonPrimitive -> QuataLioEntry(
                        quataLioId = info.id,
                        term = element.content,
                        termAlt = "",
                        reading = "",
                        frequency = rank++
                    )

                    else -> null
                }
            }

            // The conversion in saveFrequencyEntries can turn one entry into two stored rows when
            // it has an alternate term.
            saveFrequencyEntries(langCode, entries)
        }

        // Only this second write marks the resource as finished, so an install that throws midway
        // leaves its info stored with installationFinished false.
        persistResourceInfo(info.copy(installationFinished = true))

        onProgress?.invoke(
            QuataLioProgress(
                name = info.name,
                resourceType = "FREQUENCY",
                state = QuataLioInstallState.DONE,
                progress = 1.0
            )
        )

        // The page is told about the new resource only after the info is marked finished and DONE
        // has been reported.
        eventBus.sendEvent("quataLioInstallationChange", true)

        return info.id
    }

    /**
     * Reads entry objects as a stream, either a top-level array or consecutive objects, and stores
     * them in chunks sized from a brace count.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @Throws(ResourceException::class)
    private suspend fun installRendaliaDictionary(
        langCode: String,
        bytes: ByteArray,
        name: String?,
        tag: String,
        type: Int,
        onProgress: ((QuataLioProgress) -> Unit)?
    ): String {
        logger.i { "Installing Rendalia format dictionary: $name for language $langCode" }

        // Every entry is a JSON object, so counting '{' gives a rough entry count
        var estimatedEntries = 0
        // Every '{' byte is counted, including those of nested objects and those inside strings,
        // so the estimate can exceed the real entry count.
        for (byte in bytes) {
            if (byte == '{'.code.toByte()) {
                estimatedEntries++
            }
        }
        logger.d { "Estimated entries: $estimatedEntries" }

        val buffer = Buffer()
        buffer.write(bytes)
        // decodeBufferedSourceToSequence is lazy, so nothing is decoded until the loop below pulls
        // elements; AUTO_DETECT accepts either one JSON array or whitespace-separated top-level
        // values.
        val elements = Json.decodeBufferedSourceToSequence<JsonElement>(buffer, DecodeSequenceMode.AUTO_DETECT)

        // Because the sequence is lazy, a missing name is reported before any JSON is decoded.
        if (name == null) {
            throw ResourceException("Name is required for Rendalia format")
        }

        var info = QuataLioInfo(
            name = name.substringBeforeLast('.'),
            type = QuataLioType.ENTRIES,
            languageSrc = langCode,
            version = type,
            tagName = tag,
            installationFinished = false
        )
        logger.d { "Putting info for language $langCode: ${DebugPrinter.toJson(info)}" }

        info = info.copy(id = persistResourceInfo(info))

        var inserted = 0
        // About 100 progress steps for large files, with at least 1000 elements per chunk: 250000
        // braces give chunks of 2500, while 30000 braces give 300 and are raised to 1000.
        val chunkSize = maxOf(estimatedEntries / 100, 1000)
        // With partialWindows true the final, shorter chunk is kept; a step equal to the size
        // gives chunks that do not overlap.
        for (chunk in elements.windowed(chunkSize, chunkSize, true)) {
            logger.v { "Chunk contents: $chunk" }

            onProgress?.invoke(
                QuataLioProgress(
                    name = info.name,
                    resourceType = "ENTRIES",
                    state = QuataLioInstallState.DATABASE_INSERT,
                    progress = inserted.toDouble() / estimatedEntries,
                    totalSize = estimatedEntries.toLong()
                )
            )

            // Non-objects and objects without "term" are skipped silently; the missing optional
            // fields "pronunciation", "definition" and "altterm" become "".
            val entries = chunk.mapNotNull { element ->
                if (element is JsonObject) {
                    val resourceId = info.id
                    val term = element["term"]?.jsonPrimitive?.content
                    if (term != null) {
                        val reading = katakanaToHiragana(element["pronunciation"]?.jsonPrimitive?.content ?: "")
                        val definition = element["definition"]?.jsonPrimitive?.content ?: ""
                        val altTerm = element["altterm"]?.jsonPrimitive?.content ?: ""
                        QuataLioEntry(
                            quataLioId = resourceId,
                            term = term,
                            termAlt = altTerm,
                            reading = reading,
                            definition = definition
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            }

            saveTermEntries(langCode, entries)
            // The counter adds only the entries that were kept, so skipped elements do not move
            // the progress value.
            inserted += entries.size
        }

        persistResourceInfo(info.copy(installationFinished = true))

        onProgress?.invoke(
            QuataLioProgress(
                name = info.name,
                resourceType = "ENTRIES",
                state = QuataLioInstallState.DONE,
                progress = 1.0
            )
        )

        eventBus.sendEvent("quataLioInstallationChange", true)

        return info.id
    }

    @Throws(ResourceException::class)
    private suspend fun installVocabulary(
        langCode: String,
        bytes: ByteArray,
        name: String? = null,
        type: Int = 1,
        onProgress: ((QuataLioProgress) -> Unit)? = null
    ): String {
        parseJsonArray(bytes)

        TODO("Vocabulary lists are not properly parsed yet")
    }

    /**
     * Stores an archive's numbered entry files under one resource; unlike the single-file
     * installers, the name is stored without removing an extension.
     */
    @Throws(ResourceException::class)
    private suspend fun installEntryFiles(
        fileList: List<String>,
        vfs: VirtualFile,
        name: String,
        tag: String = "",
        type: Int = 1,
        langCode: String,
        onProgress: ((QuataLioProgress) -> Unit)? = null
    ): String {
        var info = QuataLioInfo(
            name = name,
            type = QuataLioType.ENTRIES,
            languageSrc = langCode,
            version = type,
            tagName = tag,
            installationFinished = false
        )

        // Yomichan term banks store entries as arrays, Rendalia files as objects
        var isYomichanFormat = false
        // Detection order: entries_0.json, then entries_1.json, then term_bank_0.json, then
        // term_bank_1.json; if none is present the prefix becomes null and every listed file is
        // read in listing order.
        var filePrefix: String? = "entries_"
        val firstIndex: Int
        // entries_ files leave isYomichanFormat false, so they may hold only object entries; an
        // array entry in them aborts the install.
        if (fileList.contains("entries_0.json")) {
            firstIndex = 0
        } else if (fileList.contains("entries_1.json")) {
            firstIndex = 1
        } else {
            filePrefix = "term_bank_"
            if (fileList.contains("term_bank_0.json")) {
                isYomichanFormat = true
                firstIndex = 0
            } else if (!fileList.contains("term_bank_1.json")) {
                firstIndex = 1
                filePrefix = null
            } else {
                isYomichanFormat = true
                firstIndex = 1
            }
        }

        // The id is written before any file is read, so a failure in any file leaves an unfinished
        // info behind.
        info = info.copy(id = persistResourceInfo(info))

        // With a prefix this counts the files that start with it; with a null prefix it counts
        // every listed file, index.json included.
        var fileCount = 0
        for (fileName in fileList) {
            if (filePrefix == null || fileName.startsWith(filePrefix)) {
                fileCount++
            }
        }

        // Each pass reads one file; with a prefix, files are addressed by number rather than by
        // listing, so the counted files must be numbered consecutively from firstIndex.
        for (fileIndex in 0 until fileCount) {
            // index.json is counted in fileCount but skipped here, so its slot still counts in the
            // progress denominator.
            if (filePrefix == null && fileList[fileIndex] == "index.json") continue
            val text = if (filePrefix != null) {
                // For example, term_bank_1.json, term_bank_2.json and term_bank_3.json give
                // fileCount 3 and firstIndex 1, so term_bank_1.json to term_bank_3.json are read
                // in numeric order.
                vfs.child("$filePrefix${fileIndex + firstIndex}.json").readText()
            } else {
                vfs.child(fileList[fileIndex]).readText()
            }

            // Each file is parsed whole into memory; a top-level value that is not an array aborts
            // the whole install.
            val element = Json.parseToJsonElement(text)
            if (element !is JsonArray) {
                throw ResourceException("Invalid entries file")
            }

            val entryCount = element.size
            var processed = 0
            for (chunk in element.chunked(10000)) {
                // Overall progress spreads evenly over the files: halfway through file index 1 of
                // 4 gives (1 + 0.5) / 4 = 0.375, and totalSize assumes every file holds as many
                // entries as the current one.
                onProgress?.invoke(
                    QuataLioProgress(
                        name = name,
                        resourceType = "ENTRIES",
                        state = QuataLioInstallState.DATABASE_INSERT,
                        progress = (fileIndex + processed.toDouble() / entryCount) / fileCount,
                        totalSize = entryCount.toLong() * fileCount
                    )
                )

                val entries = chunk.mapNotNull { entry ->
                    when (entry) {
                        is JsonArray -> {
                            // Array entries are accepted only from term_bank_ archives; under
                            // entries_ or a null prefix any array aborts the install.
                            if (!isYomichanFormat) {
                                throw ResourceException("Unsupported definition format: $entry")
                            }
                            // Yomichan term rows are read positionally: element 0 is the term,
                            // element 1 the reading and element 5 the definitions; the elements in
                            // between are ignored.
                            val term = entry[0].jsonPrimitive.content
                            val reading = entry[1].jsonPrimitive.content
                            val definitionElement = entry[5]
                            val definition = if (definitionElement is JsonPrimitive) {
                                definitionElement.jsonPrimitive.content
                            } else {
                                if (definitionElement !is JsonArray) {
                                    throw ResourceException("Unsupported Yomichan definition format: $definitionElement")
                                }
                                // A flat list of strings becomes one line, so ["a","b"] gives "a,
                                // b"; any nested element sends the whole array to
                                // structuredContentToText instead.
                                if (isAllPrimitives(definitionElement)) {
                                    definitionElement.jsonArray.joinToString(", ") { it.jsonPrimitive.content }
                                } else {
                                    structuredContentToText(definitionElement, 0)
                                }
                            }
                            // Rows whose definition is empty or blank, or that
                            // structuredContentToText reduced to null, are dropped rather than
                            // stored.
                            if (!definition.isNullOrBlank()) {
                                QuataLioEntry(
                                    quataLioId = info.id,
                                    term = term,
                                    reading = katakanaToHiragana(reading),
                                    definition = definition
                                )
                            } else {
                                null
                            }
                        }

                        is JsonObject -> {
                            // Object entries need both "term" and "definition". Either one missing
                            // aborts the install, whereas installRendaliaDictionary silently skips
                            // objects without a term.
                            val term = entry["term"]?.jsonPrimitive?.content
                                ?: throw ResourceException("Invalid definition format, couldn't find term in JsonObject entry")
                            // Objects take the same optional fields as installRendaliaDictionary,
                            // and the reading is converted from katakana to hiragana.
                            val pronunciation = entry["pronunciation"]?.jsonPrimitive?.content ?: ""
                            val altTerm = entry["altterm"]?.jsonPrimitive?.content ?: ""
                            val definition = entry["definition"]?.jsonPrimitive?.content
                                ?: throw ResourceException("Invalid definition format, couldn't find definition in JsonObject entry")
                            QuataLioEntry(
                                quataLioId = info.id,
                                term = term,
                                termAlt = altTerm,
                                reading = katakanaToHiragana(pronunciation),
                                definition = definition
                            )
                        }

                        else -> null
                    }
                }

                saveTermEntries(langCode, entries)
                // processed advances by the chunk size, dropped rows included, so per-file
                // progress reaches 1.0 at the end of each file.
                processed += chunk.size
            }
        }

        // After the finish write, the DONE event carries totalSize null.
        persistResourceInfo(info.copy(installationFinished = true))

        onProgress?.invoke(
            QuataLioProgress(
                name = name,
                resourceType = "ENTRIES",
                state = QuataLioInstallState.DONE,
                progress = 1.0,
                totalSize = null
            )
        )

        eventBus.sendEvent("quataLioInstallationChange", true)

        return info.id
    }

    @Throws(ResourceException::class)
    private fun parseJsonArray(bytes: ByteArray): JsonArray {
        val element = try {
            Json.parseToJsonElement(bytes.decodeToString())
        } catch (e: SerializationException) {
            throw ResourceException("JSON Serialization Exception")
        }
        if (element !is JsonArray) {
            throw ResourceException("Invalid JSON Array")
        }
        return element
    }

    // Drops a leading UTF-8 byte order mark
    private fun stripBom(bytes: ByteArray): ByteArray {
        // For example, EF BB BF 5B … becomes 5B …; arrays shorter than three bytes or without the
        // mark are returned as the same array.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
        return if (bytes.size >= 3 && bytes.copyOfRange(0, 3).contentEquals(bom))
            bytes.copyOfRange(3, bytes.size)
        else bytes
    }

    /**
     * Carries the messages of every install rejection raised in this class.
     */
    class ResourceException(message: String) : Exception(message)

    /**
     * Installs already-loaded content with an empty tag, inside the platform context, as a child
     * of scope2 so that cancelAll can stop it.
     */
    private suspend fun installRawResource(
        langCode: String,
        content: NamedContent,
        name: String,
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)?,
    ) {
        val deferred = scope2.async {
            runWithContext(getDispatcher()) {
                installFromZipDataStatic(langCode, content, name, "", type, onProgress)
            }
        }
        /**
         * await rethrows whatever the install threw; other exceptions reach the caller unlogged.
         */
        try {
            deferred.await()
        } catch (e: CancellationException) {
            logger.i { "Installation from raw byte data for $langCode cancelled" }
            throw e
        }
    }

    // Flattens Yomichan structured content into plain text
    private fun structuredContentToText(element: JsonElement, depth: Int): String? {
        // Walks a definition tree depth first; only the outermost call (depth 0) runs cleanText,
        // so nested calls return raw text with newlines.
        val builder = StringBuilder()
        when (element) {
            is JsonPrimitive -> builder.append(element.content)
            is JsonArray -> {
                // A flat array becomes one value per line plus a trailing newline, so ["a","b"]
                // gives "a\nb\n".
                if (isAllPrimitives(element)) {
                    builder.append(element.joinToString("\n") { it.jsonPrimitive.content })
                    builder.append("\n")
                } else {
                    // Mixed children are joined with no separator, and a child that returns null
                    // adds nothing.
                    for (child in element) {
                        builder.append(structuredContentToText(child, depth + 1) ?: "")
                    }
                    builder.append("\n")
                }
            }
            is JsonObject -> {
                // A "th" or "td" object returns null before its content is visited, so the parent
                // skips the whole cell.
                if (element["tag"] is JsonPrimitive) {
                    // Table cells are left out
                    if (element["tag"]?.jsonPrimitive?.content == "th") {
                        return null
                    }
                    if (element["tag"]?.jsonPrimitive?.content == "td") {
                        return null
                    }
                }
                // An object whose data.content equals "examples" gets an "Examples:" heading on a
                // line of its own before its content.
                if (element["data"] is JsonObject) {
                    if (element["data"]?.jsonObject?.get("content")?.jsonPrimitive?.content == "examples") {
                        builder.append("\nExamples:\n")
                    }
                }
                // Only the "content" key is followed; any other key of an object adds no text.
                element["content"]?.let { content ->
                    builder.append(structuredContentToText(content, depth + 1) ?: "")
                }
                if (element["tag"] is JsonPrimitive) {
                    // A list item ends with a newline, so consecutive "li" objects fall on
                    // separate lines.
                    if (element["tag"]?.jsonPrimitive?.content == "li") {
                        builder.append("\n")
                    }
                }
            }
        }
        return if (depth == 0) cleanText(builder.toString()) else builder.toString()
    }

    private fun cleanText(text: String): String? {
        // The order is trim, then remove newlines after the first character set, then remove
        // newlines before the second set, then collapse runs: "x\n\n\n\ny" becomes "x\n\ny", and a
        // blank result becomes null.
        return trimNewlinesBefore("\u3011\u300d\uff09\u3015", trimNewlinesAfter("\u2501\ufe3d\u25bd\u25bc", text.trim()))
            .replace(Regex("\n{3,}"), "\n\n").ifBlank { null }
    }

    /**
     * For each listed character, any run of newlines directly before it is removed: "a\n\n"
     * followed by a listed character becomes "a" directly followed by it; Regex.escape makes the
     * character match literally.
     */
    private fun trimNewlinesBefore(chars: String, text: String): String =
        chars.fold(text) { acc, ch -> acc.replace(Regex("\n+${Regex.escape(ch.toString())}"), ch.toString()) }

    /**
     * The mirror of trimNewlinesBefore: newline runs directly after each listed character are
     * removed.
     */
    private fun trimNewlinesAfter(chars: String, text: String): String =
        chars.fold(text) { acc, ch -> acc.replace(Regex("${Regex.escape(ch.toString())}\n+"), ch.toString()) }

    /**
     * An empty array counts as all primitives, so an empty definition list joins to "" and its row
     * is dropped.
     */
    private fun isAllPrimitives(array: JsonArray): Boolean {
        for (element in array) {
            if (element !is JsonPrimitive) {
                return false
            }
        }
        return true
    }

    public suspend fun initialize() {
        store.initialize()
    }

    /**
     * installRawResource runs its install inside this context.
     */
    public fun getDispatcher(): PlatformContext {
        return platformContext
    }

    public fun cancelAll() {
        // Only the running children are cancelled, so the SupervisorJob stays active and later
        // installs started in scope2 still run.
        scope2.coroutineContext.cancelChildren()
    }

    public suspend fun removeDictionary(name: String) {
        store.deleteByName(name)
    }

    public suspend fun saveDictionaryInfo(name: String, id: String) {
        store.deleteById(name, id)
    }

    /**
     * A null type returns every resource from listActive; otherwise only those of that type, in
     * the same order.
     */
    public suspend fun getResourcesByType(langCode: String, type: QuataLioType? = null): List<QuataLioInfo> {
        return store.listActive(langCode)
            .let { list -> if (type != null) list.filter { it.type == type } else list }
    }

    /**
     * Returns the frequency value of the word in the primary frequency resource, or null when
     * there is no such resource or no exact term match.
     */
    public suspend fun getPrimaryFrequencyId(langCode: String, word: String, secondary: Boolean): Long? {
        return getPrimaryFrequencies(langCode, listOf(word), secondary).firstOrNull()
    }

    public suspend fun getPrimaryFrequencies(langCode: String, words: List<String>, secondary: Boolean = false): List<Long?> {
        // The primary resource is the first frequency id of the profile, or else the first
        // installed FREQUENCY resource; with neither, an empty id set is passed on to the store.
        val primaryFrequencyResourceId = getSearchProfile(langCode, secondary).frequencyIds?.firstOrNull()
            ?: getResourcesByType(langCode).firstOrNull { it.type == QuataLioType.FREQUENCY }?.id
        logger.v { "primaryFrequencyResourceId: $primaryFrequencyResourceId" }

        val primaryFrequencyResourceIdSet =
            if (primaryFrequencyResourceId != null) setOf(primaryFrequencyResourceId) else emptySet()
        logger.v { "primaryFrequencyResourceIdSet: $primaryFrequencyResourceIdSet" }

        val frequencyResults = searchByFrequency(langCode, words, primaryFrequencyResourceIdSet, SearchMode.EXACT, false)
        // zip pairs results with words by position, so the result list is as long as the shorter
        // of the two, and only an entry whose term equals the word exactly counts.
        return words.zip(frequencyResults).map { (word, entries) ->
            entries.firstOrNull { it.term == word }?.frequency
        }
    }

    /**
     * Keys look like "dict.ja.profile.entryIds" or, for the secondary profile,
     * "dict.ja.profile.entryIds.secondary".
     */
    public suspend fun getSearchProfile(langCode: String, secondary: Boolean): QuataLioSearchProfile {
        val preferences = getPreferenceStore()
        // The secondary profile is stored under its own keys
        val suffix = if (secondary) ".secondary" else ""
        // A missing key gives null; a stored value such as "a,,b" gives ["a","b"], and a stored ""
        // gives an empty list.
        val entryIds = preferences.lookupValue("dict.$langCode.profile.entryIds$suffix")
            ?.split(",")?.filter { !it.isBlank() }
        val frequencyIds = preferences.lookupValue("dict.$langCode.profile.frequencyIds$suffix")
            ?.split(",")?.filter { !it.isBlank() }
        val vocabularyIds = preferences.lookupValue("dict.$langCode.profile.vocabularyIds$suffix")
            ?.split(",")?.filter { !it.isBlank() }
        val profile = QuataLioSearchProfile(entryIds, frequencyIds, vocabularyIds)
        logger.v { "getSearchProfile: $profile" }
        return profile
    }

    /**
     * A null list is written as "", which getSearchProfile reads back as an empty list rather than
     * null.
     */
    public suspend fun saveProfile(langCode: String, profile: QuataLioSearchProfile, secondary: Boolean) {
        val preferences = getPreferenceStore()
        val suffix = if (secondary) ".secondary" else ""
        preferences.setValue(
            "dict.$langCode.profile.entryIds$suffix",
            profile.entryIds?.joinToString(",") ?: ""
        )
        preferences.setValue(
            "dict.$langCode.profile.frequencyIds$suffix",
            profile.frequencyIds?.joinToString(",") ?: ""
        )
        preferences.setValue(
            "dict.$langCode.profile.vocabularyIds$suffix",
            profile.vocabularyIds?.joinToString(",") ?: ""
        )
    }

    /**
     * All three save methods pass through convertEntries, so each entry with an alternate term is
     * stored twice.
     */
    public suspend fun saveTermEntries(langCode: String, entries: List<QuataLioEntry>) {
        store.putEntries(langCode, convertEntries(entries))
    }

    public suspend fun saveFrequencyEntries(langCode: String, entries: List<QuataLioEntry>) {
        store.putFrequencies(langCode, convertEntries(entries))
    }

    public suspend fun saveDefinitionEntries(langCode: String, entries: List<QuataLioEntry>) {
        store.putVocabulary(langCode, convertEntries(entries))
    }

    // Each entry is stored a second time under its alternative term
    private fun convertEntries(entries: List<QuataLioEntry>): List<QuataLioEntry> {
        // For example, term "A " with alternate "B" gives two rows, (A, B) and (B, A), both
        // trimmed; without an alternate term only the first row is made.
        return entries.flatMap { entry ->
            listOfNotNull(
                entry.copy(
                    term = entry.term.trim(),
                    termAlt = entry.termAlt.trim(),
                    reading = if (entry.reading.isBlank() && isKana(entry.term)) {
                        // A blank reading is filled in only when the untrimmed term is all kana,
                        // so a kana term with surrounding spaces keeps an empty reading.
                        katakanaToHiragana(entry.term.trim())
                    } else {
                        entry.reading.trim()
                    },
                    definition = entry.definition?.trim(),
                    vocabularyTags = entry.vocabularyTags?.map { it.trim() }
                ),
                if (!entry.termAlt.isBlank()) {
                    // The swapped row keeps the original reading, definition and tags, so a lookup
                    // by the alternate form finds the same data.
                    entry.copy(
                        term = entry.termAlt.trim(),
                        termAlt = entry.term.trim(),
                        reading = if (entry.reading.isBlank() && isKana(entry.termAlt)) {
                            katakanaToHiragana(entry.termAlt.trim())
                        } else {
                            entry.reading.trim()
                        },
                        definition = entry.definition?.trim(),
                        vocabularyTags = entry.vocabularyTags?.map { it.trim() }
                    )
                } else {
                    null
                }
            )
        }
    }

    /**
     * Returns the id the store assigns, which the installers put into info before saving any
     * entries.
     */
    private suspend fun persistResourceInfo(info: QuataLioInfo): String {
        return store.putInfo(info)
    }

    public suspend fun lookupTerms(
        langCode: String,
        term: String,
        alternateForm: String,
        reading: String,
        secondary: Boolean,
        deconjugate: Boolean,
        sortByAlternateFormFirst: Boolean,
        searchMode: SearchMode,
        runEnhancedTokenSearch: Boolean
    ): List<DictionarySearchResultGroup> {
        // Uses the primary or secondary profile for the entry, frequency and vocabulary resource
        // lists, and picks the primary frequency resource the same way as getPrimaryFrequencies.
        val profile = getSearchProfile(langCode, secondary)
        val primaryFrequency = profile.frequencyIds?.firstOrNull()
            ?: getResourcesByType(langCode).firstOrNull { it.type == QuataLioType.FREQUENCY }?.id
        logger.d { "primaryFrequency: $primaryFrequency" }

        return searchTerms(langCode,
            profile.entryIds,
            profile.frequencyIds,
            profile.vocabularyIds,
            term,
            alternateForm,
            reading,
            deconjugate,
            sortByAlternateFormFirst,
            searchMode,
            primaryFrequency,
            runEnhancedTokenSearch
            )
    }

    /**
     * Builds result groups in three passes: entry rows create the groups, then frequency rows and
     * vocabulary rows only fill in groups that already exist, and the groups are sorted last.
     */
    public suspend fun searchTerms(
        langCode: String,
        entryResourceIds: List<String>?,
        frequencyResourceIds: List<String>?,
        vocabularyResourceIds: List<String>?,
        word: String,
        alternateForm: String,
        reading: String,
        deconjugate: Boolean = true,
        sortByAlternateFormFirst: Boolean = false,
        searchMode: SearchMode = SearchMode.EXACT,
        primaryFrequencyResourceId: String? = null,
        runEnhancedTokenSearch: Boolean = false
    ): List<DictionarySearchResultGroup> {
        // These time marks only feed the debug log lines.
        val totalMark = TimeSource.Monotonic.markNow()
        val results = mutableListOf<DictionarySearchResultGroup>()
        val groups = LinkedHashMap<Triple<String, String, String>, DictionarySearchResultGroup>()

        val wordsMark = TimeSource.Monotonic.markNow()
        // Japanese words are normalized only when no reading was given; with a reading the word is
        // searched as typed.
        val searchWord = if (reading.isBlank() && langCode == "ja") {
            JapaneseNormalizer.normalizeKana(JapaneseNormalizer.normalize(word).lowercase())
        } else {
            word
        }

        // In REDUCE mode "abc" yields "abc", "ab" and "a", each trimmed; every other mode searches
        // only the trimmed word.
        val wordsToDeconjugate = if (searchMode != SearchMode.REDUCE) {
            listOf(searchWord.trim())
        } else {
            // Every prefix of the word, longest first
            searchWord.indices.reversed().map { searchWord.substring(0, it + 1).trim() }
        }
        logger.d { "wordsToDeconjugate: $wordsToDeconjugate; Time taken: ${wordsMark.elapsedNow()}" }

        val readingsMark = TimeSource.Monotonic.markNow()
        // Readings are expanded the same way, and a blank reading gives no reading candidates at
        // all.
        val readingsToDeconjugate = if (searchMode != SearchMode.REDUCE) {
            if (reading.isBlank()) emptyList() else listOf(reading.trim())
        } else if (!reading.isBlank()) {
            reading.indices.reversed().map { reading.substring(0, it + 1).trim() }
        } else {
            emptyList()
        }
        logger.d { "readingsToDeconjugate: $readingsToDeconjugate; Time taken: ${readingsMark.elapsedNow()}" }

        val deconjugationMark = TimeSource.Monotonic.markNow()
        // Deconjugation returns candidate forms for each word, and the set removes duplicates
        // across the prefixes.
        var wordsToSearch = if (deconjugate) {
            wordsToDeconjugate.flatMap { getDeconjugationRepository().deconjugate(langCode, it) }.toSet()
        } else {
            wordsToDeconjugate.toSet()
        }
        // The alternate form is added after deconjugation, so it is searched only as given, even
        // when deconjugate is true.
        if (!alternateForm.isBlank()) {
            wordsToSearch = wordsToSearch + alternateForm.trim()
        }
        logger.d { "wordsToSearch: $wordsToSearch; Time taken for deconjugation: ${deconjugationMark.elapsedNow()}" }

        val readingsSearchMark = TimeSource.Monotonic.markNow()
        val readingsToSearch = if (deconjugate) {
            readingsToDeconjugate.flatMap { getDeconjugationRepository().deconjugate(langCode, it) }.toSet()
        } else {
            readingsToDeconjugate.toSet()
        }
        logger.d { "readingsToSearch: $readingsToSearch; Time taken: ${readingsSearchMark.elapsedNow()}" }

        val dictionaryMark = TimeSource.Monotonic.markNow()
        // Three fallbacks apply in order, each only when the previous one found nothing: the
        // words, then the readings, then the words converted from katakana to hiragana.
        var dictionarySearchResults = wordsToSearch.flatMap {
            searchByWords(langCode, it, entryResourceIds?.toSet(), searchMode)
        }
        if (dictionarySearchResults.isEmpty()) {
            logger.d { "dictionarySearchResults empty, now searching for provided reading" }
            dictionarySearchResults = readingsToSearch.flatMap {
                searchByWords(langCode, it, entryResourceIds?.toSet(), searchMode)
            }
        }
        if (dictionarySearchResults.isEmpty()) {
            logger.d { "dictionarySearchResults empty after searching for provided reading, now searching after converting word from katakana to hiragana" }
            dictionarySearchResults = wordsToSearch.flatMap {
                searchByWords(langCode, katakanaToHiragana(it), entryResourceIds?.toSet(), searchMode)
            }
        }
        logger.d { "dictionarySearchResults: $dictionarySearchResults; Time taken: ${dictionaryMark.elapsedNow()}" }

        val groupingMark = TimeSource.Monotonic.markNow()
        val tokenResults = LinkedHashMap<String, List<EnhancedToken>>()
        val tokens = LinkedHashSet<String>()
        // Collects each distinct matched term plus the search word, so that all tokens go to the
        // processor in one call.
        for (entry in dictionarySearchResults) {
            if (runEnhancedTokenSearch) {
                tokens.add(entry.term)
                if (entry.term != searchWord) {
                    tokens.add(searchWord)
                }
            }
        }
        if (runEnhancedTokenSearch && !tokens.isEmpty()) {
            val tokenList = tokens.toList()
            // The results are mapped back to tokens by index, so processTokens has to return one
            // list per token in the same order.
            val tokenSearchResults = getEnhancedTokenProcessor().processTokens(langCode, tokenList, null)
            tokenList.forEachIndexed { index, token ->
                tokenResults[token] = tokenSearchResults[index]
            }
        }

        // Rows with the same term, alternate term and reading share a group; the LinkedHashMap
        // keeps the groups in first-seen order until sorting.
        for (entry in dictionarySearchResults) {
            val key = Triple(entry.term, entry.termAlt, entry.reading)
            val group = groups.getOrPut(key) {
                logger.d { "Adding group for ${entry.term} ${entry.termAlt} ${entry.reading}" }
                DictionarySearchResultGroup(entry.term, entry.termAlt, entry.reading)
            }
            // Definitions are kept per resource in an insertion-ordered set, so identical text
            // from one resource appears once, and a null definition is stored as "".
            group.definitions.getOrPut(entry.quataLioId) { LinkedHashSet() }.add(entry.definition ?: "")
            if (runEnhancedTokenSearch) {
                // surfaceEnhancedTokens is set only when the group's term differs from the search
                // word.
                group.enhancedTokens = tokenResults[entry.term] ?: emptyList()
                if (entry.term != searchWord) {
                    group.surfaceEnhancedTokens = tokenResults[searchWord] ?: emptyList()
                }
            }
        }
        // Groups are copied in first-seen order; because sortWith is stable, groups that compare
        // equal keep this order.
        for (entry in groups) {
            results.add(entry.value)
        }
        logger.d { "Grouping Time taken: ${groupingMark.elapsedNow()} runEnhancedTokenSearch: $runEnhancedTokenSearch" }

        val frequencyMark = TimeSource.Monotonic.markNow()
        // Frequency rows are searched with the same words and reading fallback as the entries, but
        // without the katakana-to-hiragana pass.
        var frequencySearchResults = wordsToSearch.flatMap {
            searchByReadings(langCode, it, frequencyResourceIds?.toSet(), searchMode)
        }
        if (frequencySearchResults.isEmpty()) {
            frequencySearchResults = readingsToSearch.flatMap {
                searchByReadings(langCode, it, frequencyResourceIds?.toSet(), searchMode)
            }
        }
        // A frequency row that matches no group is discarded.
        for (entry in frequencySearchResults) {
            // Frequencies without a reading apply to the first group with the same term
            val key = if (entry.reading.isBlank()) {
                groups.keys.firstOrNull { it.first == entry.term }
            } else {
                Triple(entry.term, entry.termAlt, entry.reading)
            }
            if (key != null) {
                // A null frequency is stored as 0; a later row for the same group and resource
                // replaces the earlier value.
                groups[key]?.frequencies?.put(entry.quataLioId, entry.frequency ?: 0L)
                // primaryFrequency is set only from the chosen primary resource, and the sort
                // below uses it.
                if (primaryFrequencyResourceId == entry.quataLioId) {
                    groups[key]?.primaryFrequency = entry.frequency
                }
            }
            logger.d { "Frequency ${entry.term} ${entry.termAlt} ${entry.reading} ${entry.frequency}" }
        }
        logger.d { "frequencySearchResults: ${DebugPrinter.toJson(frequencySearchResults)}; Time taken: ${frequencyMark.elapsedNow()}" }

        val vocabularyMark = TimeSource.Monotonic.markNow()
        var vocabularySearchResults = wordsToSearch.flatMap {
            searchByWordAndReading(langCode, it, vocabularyResourceIds?.toSet(), searchMode)
        }
        if (vocabularySearchResults.isEmpty()) {
            vocabularySearchResults = readingsToSearch.flatMap {
                searchByWordAndReading(langCode, it, vocabularyResourceIds?.toSet(), searchMode)
            }
        }
        for (entry in vocabularySearchResults) {
            // Vocabulary tags attach only to an exact term, alternate and reading match, and tags
            // from the same resource build up in one list.
            groups[Triple(entry.term, entry.termAlt, entry.reading)]?.vocabularies?.let { vocabularies ->
                vocabularies.getOrPut(entry.quataLioId) { ArrayList() }.addAll(entry.vocabularyTags ?: emptyList())
            }
        }
        logger.d { "Vocabulary Search Time taken: ${vocabularyMark.elapsedNow()}" }

        val sortingMark = TimeSource.Monotonic.markNow()
        // false sorts before true, so matching groups come first: by alternate form, then search
        // word, then reading, then lower primary frequency, with a missing frequency last.
        val alternateFormFirst = compareBy<DictionarySearchResultGroup> { it.term != alternateForm }
            .thenBy { it.term != searchWord }
            .thenBy { it.reading != reading }
            .thenBy { it.primaryFrequency ?: Long.MAX_VALUE }
        val searchWordFirst = compareBy<DictionarySearchResultGroup> { it.term != searchWord }
            .thenBy { it.term != alternateForm }
            .thenBy { it.reading != reading }
            .thenBy { it.primaryFrequency ?: Long.MAX_VALUE }
        // searchWordFirst is the default order; it checks the search word before the alternate
        // form.
        results.sortWith(if (!sortByAlternateFormFirst) searchWordFirst else alternateFormFirst)
        logger.d { "Sorting Time taken: ${sortingMark.elapsedNow()}" }
        logger.d { "Total Time for Search taken: ${totalMark.elapsedNow()}" }

        return results
    }

    /**
     * Entry lookup for a single word; a null id set is passed through unchanged to the store.
     */
    public suspend fun searchByWords(
        langCode: String,
        word: String,
        resourceIds: Set<String>?,
        mode: SearchMode
    ) = store.searchEntries(langCode, word, resourceIds, mode)

    /**
     * Searches the frequency store with the given word or reading.
     */
    public suspend fun searchByReadings(
        langCode: String,
        reading: String,
        resourceIds: Set<String>?,
        mode: SearchMode
    ) = store.searchFrequencies(langCode, reading, resourceIds, mode)

    /**
     * Batch frequency lookup for many words; getPrimaryFrequencies relies on it returning one list
     * per word in order.
     */
    public suspend fun searchByFrequency(
        langCode: String,
        words: List<String>,
        resourceIds: Set<String>,
        mode: SearchMode,
        preferPrimary: Boolean
    ) = store.searchManyFrequencies(langCode, words, resourceIds, mode, preferPrimary)

    /**
     * Vocabulary lookup, whose rows supply the vocabulary tags in searchTerms.
     */
    public suspend fun searchByWordAndReading(
        langCode: String,
        word: String,
        resourceIds: Set<String>?,
        mode: SearchMode
    ) = store.findEntries(langCode, word, resourceIds, mode)

    suspend fun clearResources() {
        store.clear()
    }

    /**
     * Downloads into memory, reports progress, and then installs like installFromZipDataStatic,
     * but tests the ZIP signature on the bytes here.
     */
    private suspend fun installFromUrl(
        langCode: String, url: String, name: String,
        tagName: String, type: QuataLioType, onProgress: ((QuataLioProgress) -> Unit)?
    ): String {
        // A DOWNLOAD event at 0.0 is sent before any bytes arrive, so the page shows the install
        // even when the total size is unknown.
        onProgress?.invoke(QuataLioProgress(name = name, resourceType = type.name, state = QuataLioInstallState.DOWNLOAD, progress = 0.0))

        logger.i { "Core - installFromUrl: Installing $name from url $url with type $type" }

        // Progress is only reported when the whole percentage changes
        var lastPercent = -1
        // With a known total, an event goes out only when the whole percent changes: 1,500,000 of
        // 3,000,000 bytes is 50, and further chunks within 50 percent send nothing; a null or zero
        // total sends no events.
        val bytes = downloader.download(url) { received: Long, total: Long? ->
            if (total != null && total > 0L) {
                val receivedBytes = received.toDouble()
                val percent = (receivedBytes / total * 100).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    onProgress?.invoke(
                        QuataLioProgress(
                            name = name,
                            resourceType = type.name,
                            state = QuataLioInstallState.DOWNLOAD,
                            progress = receivedBytes / total,
                            totalSize = total
                        )
                    )
                }
            }
        }

        // The final download event always carries 1.0, whether or not intermediate events were
        // sent.
        onProgress?.invoke(QuataLioProgress(name = name, resourceType = type.name, state = QuataLioInstallState.DOWNLOAD, progress = 1.0))

        // The length check comes before the four signature bytes are read, so the indexing below
        // stays within bounds.
        if (bytes.size < 4) {
            throw ResourceException("Invalid data, size is less than 4 bytes")
        }

        // ZIP archives start with "PK\u0003\u0004"
        return if (bytes[0] != 0x50.toByte() ||  // P
            bytes[1] != 0x4B.toByte() ||  // K
            bytes[2] != 0x03.toByte() ||
            bytes[3] != 0x04.toByte()
        ) {
            // Anything without the ZIP signature is treated as plain JSON, with its byte order
            // mark removed.
            installByType(normalizeLangCode(langCode), stripBom(bytes), name, tagName, type, onProgress)
        } else {
            // ZIP bytes are wrapped in NamedContent so that installZipArchive can open them.
            installZipArchive(normalizeLangCode(langCode), NamedContent.fromContent(bytes), name, tagName, type, onProgress)
        }
    }

    public suspend fun installFromBase64(
        langCode: String,
        data: String,
        name: String,
        installType: String,
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)?
    ) {
        // Everything after the first "base64," is kept, so "data:…;base64,AAAA" gives "AAAA";
        // without the marker the whole string is decoded.
        val base64Data = data.substringAfter("base64,").trim()
        // Decoding happens inside the async block, so bad base64 and install errors both come back
        // through await.
        val deferred = scope2.async {
            installFromZipDataStatic(
                langCode = normalizeLangCode(langCode),
                content = NamedContent.fromContent(decodeBase64(base64Data)),
                name = name, tag = installType,
                type = type,
                onProgress = onProgress)
        }
        try {
            deferred.await()
        } catch (e: CancellationException) {
            logger.i { "Installation from a base64 encoded data string for $langCode cancelled" }
            throw e
        }
    }

    public suspend fun installFromLocation(
        langCode: String,
        data: String,
        name: String,
        installType: String,
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)?
    ) {
        // data is used as the download URL, and installType becomes the tag of the installed
        // resource.
        val deferred = scope2.async {
            installFromUrl(
                langCode = langCode,
                url = data,
                name = name,
                tagName = installType,
                type = type,
                onProgress = onProgress
            )
        }
        try {
            deferred.await()
        } catch (e: CancellationException) {
            logger.i { "Installation from $data for $langCode cancelled" }
            throw e
        }
    }

    suspend fun installDefaultResources(
        langCode: String,
        onProgress: ((QuataLioProgress) -> Unit)?
    ) {
        // The downloader supplies the language's default entries; null entries are skipped below.
        val resources =
            getQuataLioDownloader().getDefaultInstallEntries(langCode)

        logger.i { "Installing default resources for $langCode: $resources" }

        try {
            val job = scope2.async {
                for (resource in resources) {
                    resource?.let {
                        // The defaults install one after another; each waits for its own scope2
                        // child, and the first failure ends the loop for the rest.
                        installFromLocation(
                            langCode = langCode,
                            name = it.name,
                            data = it.url,
                            installType = it.description,
                            type = it.type,
                            onProgress = onProgress
                        )
                    }
                }
            }
            // Waiting here makes the caller suspend until every default has been installed or one
            // has failed.
            job.await()
        } catch (e: CancellationException) {
            logger.i { "Installation of default resources for $langCode cancelled" }
            throw e
        }
    }

    suspend fun resolveAndInstall(
        value: Any? = null,
        langCode: String,
        name: String = "",
        type: QuataLioType,
        onProgress: ((QuataLioProgress) -> Unit)? = null
    ) {
        runWithContext(platformContext) {
            // Only NamedContent is installed; any other value, null included, returns without
            // doing anything.
            if (value is NamedContent) {
                installRawResource(langCode, value, name, type, onProgress)
            }
        }
    }

    // Tie-breakers that rank groups matching the word exactly before the others
    private class LanguageFirstComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    private class TypeFirstComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                compareValues(if (secondGroup.reading == word) 1 else 0, if (firstGroup.reading == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    private class LanguageFallbackComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    private class TypeFallbackComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>, private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val compare = comparator.compare(firstGroup, secondGroup)
            return if (compare == 0) {
                compareValues(if (secondGroup.reading == word) 1 else 0, if (firstGroup.reading == word) 1 else 0)
            } else {
                compare
            }
        }
    }

    private class FirstMatchComparator(private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            return compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
        }
    }

    private class SecondMatchComparator(private val word: String) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            return compareValues(if (secondGroup.term == word) 1 else 0, if (firstGroup.term == word) 1 else 0)
        }
    }

    private class NullableSizeComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val initialComparison = comparator.compare(firstGroup, secondGroup)
            return if (initialComparison == 0) {
                // Groups without a frequency sort after those with one
                compareValues(
                    firstGroup.primaryFrequency ?: Long.MAX_VALUE,
                    secondGroup.primaryFrequency ?: Long.MAX_VALUE
                )
            } else {
                initialComparison
            }
        }
    }

    private class NullableSizeTieComparator(private val comparator: java.util.Comparator<DictionarySearchResultGroup>) : java.util.Comparator<DictionarySearchResultGroup> {
        override fun compare(firstGroup: DictionarySearchResultGroup, secondGroup: DictionarySearchResultGroup): Int {
            val initialComparison = comparator.compare(firstGroup, secondGroup)
            return if (initialComparison == 0) {
                // Groups without a frequency sort after those with one
                compareValues(
                    firstGroup.primaryFrequency ?: Long.MAX_VALUE,
                    secondGroup.primaryFrequency ?: Long.MAX_VALUE
                )
            } else {
                initialComparison
            }
        }
    }

    private suspend fun downloadResource(
        language: String,
        info: NamedContent,
        url: String,
        type: QuataLioType,
        onProgress: (QuataLioProgress) -> Unit,
    ) = run {
        val normalizedSrcLang = normalizeLangCode(language)
        val resourceName = toResourceName(info.name)
        installFromZipDataStatic(normalizedSrcLang, info, resourceName, url, type, onProgress)
    }

    // Another JVM name than the public overload, whose parameters erase to the same types.
    @JvmName("resolveAndInstallSource")
    private suspend fun resolveAndInstall(
        source: Any,
        language: String,
        name: String,
        type: QuataLioType,
        onProgress: (QuataLioProgress) -> Unit,
    ) {
        val content = prepareInstallation(source, "file", listOf("zip", "json"))
            .onFailure { throw it }
            .getOrElse { return }
        installRawResource(language, content, name, type, onProgress)
    }

    private suspend fun installDefaultResources(
        defaults: List<DefaultQuataLio>,
        language: String,
        onProgress: (QuataLioProgress) -> Unit,
    ) {
        for (entry in defaults) {
            // Vocabulary defaults are never installed here; every other type goes through
            // installFromUrl.
            if (entry.type == QuataLioType.VOCABULARY) continue
            val log = logger
            val tag = log.tag
            if (log.config.minSeverity <= Severity.Info) {
                log.processLog(
                    Severity.Info,
                    tag,
                    null,
                    "Installing default resource ${entry.name} for ${language} with type ${entry.type} and url ${entry.url}"
                )
            }
            val normalizedLang = normalizeLangCode(language)
            installFromUrl(
                normalizedLang,
                entry.url,
                entry.name,
                entry.description,
                entry.type,
                onProgress
            )
        }
    }
}
