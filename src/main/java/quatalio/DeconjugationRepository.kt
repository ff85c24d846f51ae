/*
 * Turns inflected words into candidate base forms for a language, using a list of inflection rules
 * fetched as a zipped JSON file and kept in a persistent cache. getDeconjugationMap keeps one map
 * per language in memory and calls loadDeconjugationData only the first time a language is
 * requested. That loader picks the download or the cached text based on a stored timestamp, then
 * groups the entries by their inflected string. deconjugateWords matches each suffix of a word
 * against that map and collects the rewritten forms, and deconjugate does the same for a single
 * word.
 */
package quatalio

import co.touchlab.kermit.Logger
import korlibs.io.file.std.UrlVfs
import korlibs.io.file.std.openAsZip
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import app.sync.ComponentScope
import app.sync.CoreScope
import app.sync.CoreEnv
import app.sync.BaseRepository

class DeconjugationRepository(instance: ComponentScope) : BaseRepository(instance) {

    /**
     * Keyed by language, then by inflected string; only getDeconjugationMap writes to it.
     */
    private val deconjugations: MutableMap<String, Map<String, List<DeconjugationData>>> = mutableMapOf()

    /**
     * The language code and "_conjugations.json.zip" or "_conjugations.json" are appended to this
     * base.
     */
    private val baseUrl = CoreEnv.getEnv("RENDALIA_DECONJUGATION_BASE_URL", "https://public-data.example/deconjugation/")

    private val logger =  Logger(CoreScope.loggerConfig(), "Deconjugator")

    private suspend fun loadDeconjugationData(lang: String): Map<String, List<DeconjugationData>> {
        val now = Clock.System.now().epochSeconds

        val timeKey = "deconjugationData-cache-$lang-timestamp"
        // With no stored timestamp the value is "0", so the first load is always treated as
        // expired and goes to the download branch.
        val cachedTs = getDeconjugationCache().getWithCacheFallback(timeKey)?: "0"

        // cached data is refreshed from the server after 14 days
        val validTimespan = cachedTs.toLong() + 14 * 24 * 60 * 60

        // Fourteen days is 1,209,600 seconds, so a timestamp of 1000 stays valid until now passes
        // 1,210,600.
        val deconjugationText = if (now > validTimespan) {
            val downloadedText = try {
                logger.d { "Loading deconjugation data from urlvfs because cache times: $now > $validTimespan" }

                val res = UrlVfs(baseUrl + lang + "_conjugations.json.zip").openAsZip()
                val unzip = res.listNames()
                // Only the first entry of the archive is read.
                res[unzip[0]].readString()
            }
            catch(e: Throwable) {
                logger.w { "Error loading deconjugation data from urlvfs, device is probably offline so data is instead loaded from local cache. \n This is not fatal unless no data is cached. \n Original error: ${e.stackTraceToString()}" }

                // If the download fails, the previously cached text is used, or an empty string if
                // there is none.
                val cached = getDeconjugationCache().getWithCacheFallback("deconjugationData-cache-$lang") ?: ""
                getDeconjugationCache().put("deconjugationData-cache-$lang", cached)
                cached
            }

            // Blank text leaves the cache and timestamp unchanged, so the next load tries the
            // download again.
            if (downloadedText.isNotBlank()) {
                getDeconjugationCache().put("deconjugationData-cache-$lang", downloadedText)
                getDeconjugationCache().put("deconjugationData-cache-$lang-timestamp", now.toString())
            }
            downloadedText
        } else {
            logger.d { "Loading deconjugation data from local cache" }

            // If the timestamp is still current but no text is cached, the unzipped JSON is read
            // from the server instead.
            getDeconjugationCache().getWithCacheFallback("deconjugationData-cache-$lang")
                ?: UrlVfs(baseUrl + lang + "_conjugations.json").readString()
        }

        // Deleting the timestamp as well makes the next attempt treat the cache as expired and
        // download again.
        if(deconjugationText.isBlank()) {
            getDeconjugationCache().deleteEntry("deconjugationData-cache-$lang")
            getDeconjugationCache().deleteEntry("deconjugationData-cache-$lang-timestamp")
            throw(Exception("Error loading deconjugation data from all sources, device is probably offline and no data is cached. Please check previous logs to investigate the issue"))
        }

        val data: MutableMap<String, MutableList<DeconjugationData>> = mutableMapOf()

        val items = Json.decodeFromString<List<DeconjugationData>>(deconjugationText)

        // Entries that share an inflected string go into one list, in the order they appear in the
        // file.
        for (item in items) {
            val existing = data[item.inflected] ?: mutableListOf()
            existing.add(item)
            data[item.inflected] = existing
        }

        return data
    }

    /**
     * flatten turns the single inner list into a flat list of that word's forms.
     */
    suspend fun deconjugate(lang: String, text: String) = deconjugateWords(lang, listOf(text)).flatten()

    suspend fun deconjugateWords(lang: String, words: List<String>): List<List<String>> {
        // Unsupported languages load nothing, and each word comes back as its own one-item list.
        if(lang !in TrieCursor.supportedLanguages()){
            return words.map { word -> listOf(word) }

        }
        val startTime = Clock.System.now()
        val deconjugationMap = getDeconjugationMap(lang)
        logger.d { "Time taken for loading deconjugation data: ${Clock.System.now() - startTime}" }

        return words.map { word ->
            val derivedForms = mutableSetOf(word)
            if (deconjugationMap.isNotEmpty()) {
                // look up every suffix of the word, from longest to shortest, as an inflected form
                var chunk = word
                // Runs once per character, so "abc" looks up "abc", "bc", then "c"; an empty word
                // looks up nothing.
                var chunkIdx = 0
                while (chunkIdx < word.length) {
                    deconjugationMap[chunk]?.forEach {
                        for(dict in it.dict) {
                            // Replaces the matched suffix with the dictionary ending, so word
                            // "walked", chunk "ed" and dict "" give "walk".
                            var baseForm = Regex("$chunk$").replace(word, dict)
                            if (it.prefix.isNotEmpty()) {
                                baseForm = Regex("^" + it.prefix).replace(baseForm, "")
                            }
                            // Because a set is used, duplicates are stored once and the original
                            // word stays first in the result.
                            derivedForms.add(baseForm)
                        }
                    }
                    chunkIdx++
                    chunk = chunk.drop(1)
                }
            }
            derivedForms.toList()
        }
    }

    suspend fun getDeconjugationMap(lang: String): Map<String, List<DeconjugationData>> {
        val existingMap = deconjugations[lang]
        if(existingMap != null) return existingMap

        val deconjugationMap = loadDeconjugationData(lang)

        // This is stored only after a successful load, so a thrown error means the next call
        // retries.
        deconjugations[lang] = deconjugationMap
        return deconjugationMap
    }
}
