/*
 * Fetches lists of audio results for a word or a sentence from a configurable list of HTTP hosts.
 * Each host list is read from an environment setting, or from the built-in JSON defaults when the
 * setting is absent, and is decoded once, lazily, on first use. The public fetch methods clean
 * their inputs and query every host in parallel through fetchSourceResults. They then join the
 * results in host order. fetchSourceResults fills each host's placeholder templates and, on any
 * failure, either returns an empty list or retries with the host's backup.
 */
package app.sync

import co.touchlab.kermit.Logger
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.appendPathSegments
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AudioProvider(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(
        CoreScope.loggerConfig(),
        "Core - AudioProvider",
    )
    /**
     * Ignoring unknown keys lets host entries from the environment carry fields that AudioHost
     * does not declare without failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Runs only on the first await, and later awaits reuse the decoded list. The default is
     * serialized to JSON so that both the environment value and the fallback go through one decode
     * path. In the first default host, skipSourceIfOptionalParameterNotProvided sends any lookup
     * without a reading to the word-only backup.
     */
    private val audioHost: Deferred<List<AudioHost>> = async(start = CoroutineStart.LAZY) {
        json.decodeFromString(
            ListSerializer(AudioHost.serializer()),
            CoreEnv.getEnvSuspend(
                "audioHost",
                Json.encodeToString(
                    ListSerializer(AudioHost.serializer()),
                    listOf(
                        AudioHost(
                            host = "https://pitch-audio.example/pitch-trainer",
                            pathSegments = listOf("%WORD%-%READING%.json"),
                            timeoutMillis = 2000L,
                            removeElementIfNoSourceProvided = false,
                            skipSourceIfOptionalParameterNotProvided = true,
                            limitToLanguages = listOf("ja"),
                            backup = AudioHost(
                                host = "https://pitch-audio.example/pitch-trainer",
                                pathSegments = listOf("%WORD%.json"),
                                timeoutMillis = 2000L,
                                limitToLanguages = listOf("ja"),
                            ),
                        ),
                        AudioHost(
                            host = "https://forvo-worker.example/search",
                            pathSegments = listOf("%LANG%", "%WORD%"),
                            sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS = true,
                            timeoutMillis = 4000L,
                        ),
                        AudioHost(
                            host = "https://azure-tts-worker.example/search",
                            pathSegments = listOf("%LANG%", "%WORD%"),
                            sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS = true,
                            timeoutMillis = 2000L,
                        ),
                        AudioHost(
                            host = "https://google-tts-worker.example/search",
                            pathSegments = listOf("%LANG%", "%WORD%", "%READING%"),
                            sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS = true,
                            timeoutMillis = 4000L,
                        ),
                    ),
                ),
                instance,
            ),
        )
    }

    /**
     * Sentence hosts are queried with a null reading, so their defaults use only the %LANG% and
     * %WORD% segments.
     */
    private val sentenceAudioHost: Deferred<List<AudioHost>> = async(start = CoroutineStart.LAZY) {
        json.decodeFromString(
            ListSerializer(AudioHost.serializer()),
            CoreEnv.getEnvSuspend(
                "sentenceAudioHost",
                Json.encodeToString(
                    ListSerializer(AudioHost.serializer()),
                    listOf(
                        AudioHost(
                            host = "https://azure-tts-worker.example/search",
                            pathSegments = listOf("%LANG%", "%WORD%"),
                            sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS = true,
                            timeoutMillis = 4000L,
                        ),
                        AudioHost(
                            host = "https://google-tts-worker.example/search",
                            pathSegments = listOf("%LANG%", "%WORD%"),
                            sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS = true,
                            timeoutMillis = 4000L,
                        ),
                    ),
                ),
                instance,
            ),
        )
    }

    private fun stripSlashes(
        input: String,
    ): String {
        // Removes every slash, so "a/b" becomes "ab". A word or reading cannot then add extra path
        // levels when it is substituted into the URL.
        return input.replace("/", "")
    }

    private fun normalizePronunciation(
        pronunciation: String,
        lang: String,
    ): String {
        // Only English IPA is rewritten, for example "faɪə" becomes "faɪ.ə" and "ɛə" becomes "eə".
        // Every other language passes through unchanged.
        return if (lang == "en") {
            pronunciation
                .replace("ɛə", "eə")
                .replace("ɜr", "ɜ:r")
                .replace("aʊə", "aʊ.ə")
                .replace("aɪə", "aɪ.ə")
                .replace("eɪə", "eɪ.ə")
        } else {
            pronunciation
        }
    }

    private suspend fun fetchSourceResults(
        lang: String,
        word: String,
        reading: String?,
        source: AudioHost,
    ): List<AudioResult> {
        // A host limited to other languages is skipped before any request and before the try, so
        // its backup is not consulted either.
        val languages = source.limitToLanguages
        if (languages != null && lang !in languages) {
            return emptyList()
        }
        // Placeholders in the host string are filled too, and a null reading becomes an empty
        // string here.
        val requestUrl = source.host
            .replace("%LANG%", lang)
            .replace("%WORD%", word)
            .replace("%READING%", reading ?: "")
        return try {
            // The throw lands in the catch below, so a missing reading falls through to the backup
            // when there is one, or yields an empty list when there is not.
            if (source.skipSourceIfOptionalParameterNotProvided && reading == null) {
                throw Exception("Reading is null, skipping source")
            }
            // With word "橋" and reading "はし", the segment "%WORD%-%READING%.json" becomes
            // "橋-はし.json". Segments that come out empty are dropped. With
            // removeElementIfNoSourceProvided and no reading, any segment naming %READING% is
            // dropped whole.
            val pathSegments = source.pathSegments
                ?.mapNotNull { segment ->
                    val replaced = if (
                        source.removeElementIfNoSourceProvided &&
                        reading.isNullOrEmpty() &&
                        segment.contains("%READING%")
                    ) {
                        ""
                    } else {
                        segment
                            .replace("%READING%", reading ?: "")
                            .replace("%WORD%", word)
                            .replace("%LANG%", lang)
                    }
                    replaced.takeIf { it.isNotEmpty() }
                }
                .orEmpty()
            // Keys and values are both filled, because the dot calls bind tighter than the infix
            // to. A pair mentioning %READING% is dropped when the reading is absent and removal is
            // enabled, and pairs whose key ends up empty are filtered out.
            val queryParams = source.queryParams
                ?.mapNotNull { (key, value) ->
                    if (
                        source.removeElementIfNoSourceProvided &&
                        reading.isNullOrEmpty() &&
                        (key.contains("%READING%") || value.contains("%READING%"))
                    ) {
                        null
                    } else {
                        key
                            .replace("%READING%", reading ?: "")
                            .replace("%WORD%", word)
                            .replace("%LANG%", lang) to value
                            .replace("%READING%", reading ?: "")
                            .replace("%WORD%", word)
                            .replace("%LANG%", lang)
                    }
                }
                ?.filter { it.first.isNotEmpty() }
                ?.toMap()
                .orEmpty()

            // The shared JSON client sends the request with the filled base URL, the appended path
            // segments and the query parameters.
            val response = HttpClients.jsonDefaultClient.request(requestUrl) {
                method = HttpMethod(source.httpMethod)
                url {
                    pathSegments.forEach { appendPathSegments(it) }
                    queryParams.forEach { (key, value) -> parameters.append(key, value) }
                }
                if (source.sendCredentials_ONLY_ENABLE_FOR_RENDALIA_SERVERS) {
                    // Adds the id token from the deck repository as a bearer header, only for
                    // hosts that set this flag.
                    bearerAuth(deckRepository.getIdToken())
                }
                // Without a per-host timeout, the client's own default applies.
                if (source.timeoutMillis != null) {
                    timeout {
                        requestTimeoutMillis = source.timeoutMillis
                    }
                }
            }
            // The exception message begins with the status, for example "404 Not Found: ...",
            // which is what the skipBackupOnHttpStatusCodes check in the catch relies on.
            if (response.status != HttpStatusCode.OK) {
                logger.d { "Error getting audio results from $requestUrl: ${response.status}: ${response.bodyAsText()}" }
                throw Exception("${response.status}: Error getting audio results because of ${response.bodyAsText()}")
            }

            // Each criterion in the filter is optional, and all non-null ones must hold. If a
            // speakers or accents list is set, a result whose matching field is null is dropped.
            var results = response.body<List<AudioResult>>()
            // Optional per-language filter on the returned results
            source.filters?.get(lang)?.let { filter ->
                results = results.filter { result ->
                    (filter.source == null || result.source.equals(filter.source, ignoreCase = true)) &&
                        (filter.speakers == null || filter.speakers.any { result.speaker?.contains(it, ignoreCase = true) == true }) &&
                        (filter.accents == null || filter.accents.any { result.accent?.contains(it, ignoreCase = true) == true })
                }
            }
            results
        } catch (error: Throwable) {
            // Any throwable ends up here, including a failed body decode or a skipped source.
            // Without a backup, the host contributes nothing.
            if (source.backup == null) {
                logger.d { "Error getting audio results from $requestUrl: ${error.message?.take(500) ?: "null"}" }
                return emptyList()
            }
            // The thrown message starts with the HTTP status, so listed codes can suppress the fallback
            if (
                source.skipBackupOnHttpStatusCodes != null &&
                source.skipBackupOnHttpStatusCodes.any { code -> error.message?.startsWith(code.toString()) == true }
            ) {
                // A listed code such as 404 matches because the status string starts with its
                // number, so the backup is not tried.
                logger.d {
                    "Error getting audio results from $requestUrl: ${error.message?.take(500) ?: "null"}" +
                        ", skipping backup because status code is in skipBackupOnHttpStatusCodes"
                }
                return emptyList()
            }

            logger.d {
                "Error getting audio results from $requestUrl: ${error.message?.take(500) ?: "null"}, trying backup"
            }

            // The backup gets the same inputs, and it can have its own backup, so failures walk
            // down the chain until a host succeeds or one has no backup.
            fetchSourceResults(
                lang = lang,
                word = word,
                reading = reading,
                source = source.backup,
            )
        }
    }

    suspend fun fetchAudioForWord(
        lang: String,
        word: String,
        reading: String?,
        pronunciation: String?,
    ): List<AudioResult> {
        // The work runs on the Default dispatcher, and the async calls below become children of
        // this block, so all of them finish before it returns.
        return withContext(Dispatchers.Default) {
            val cleanWord = stripSlashes(word)
            val cleanReading = reading?.let(::stripSlashes)
            val normalizedPronunciation = pronunciation?.let { normalizePronunciation(it, lang) }

            // Awaiting here starts the lazy config load on the first call. Results are flattened
            // in the order of the host list, whichever request finishes first.
            audioHost.await()
                .map { host ->
                    async {
                        // Each host gets a copy of its query map, so adding "ipa" never changes
                        // the shared config. The backup keeps its own map, so a fallback request
                        // carries no ipa.
                        val queryParams = host.queryParams.orEmpty().toMutableMap()

                        // An existing "ipa" entry is overwritten by the normalized pronunciation.
                        // With no pronunciation, the host's parameters are sent as configured.
                        normalizedPronunciation?.also {
                            queryParams["ipa"] = it
                        }

                        fetchSourceResults(
                            lang = lang,
                            word = cleanWord,
                            reading = cleanReading,
                            source = host.copy(queryParams = queryParams),
                        )
                    }
                }
                .awaitAll()
                .flatten()
        }
    }

    /**
     * Runs the same fan-out as fetchAudioForWord over the sentence hosts, with no reading and no
     * pronunciation.
     */
    suspend fun fetchSentenceAudio(lang: String, word: String): List<AudioResult> {
        return withContext(Dispatchers.Default) {
            val cleanWord = stripSlashes(word)

            // fetchSourceResults catches its own errors, so one failing host cannot make awaitAll
            // throw and discard the other hosts' results.
            sentenceAudioHost.await()
                .map { host ->
                    async {
                        fetchSourceResults(
                            lang = lang,
                            word = cleanWord,
                            reading = null,
                            source = host,
                        )
                    }
                }
                .awaitAll()
                .flatten()
        }
    }
}

// What a LanguageFilter matches in a result: the source it came from, its speaker and the
// speaker's country (accent).
private val AudioResult.source get() = origin
/**
 * Speakers and accents are matched as case-insensitive substrings, so "tokyo" matches a country of
 * "Tokyo, Japan". The source must be equal, ignoring case.
 */
private val AudioResult.speaker get() = username
private val AudioResult.accent get() = country
