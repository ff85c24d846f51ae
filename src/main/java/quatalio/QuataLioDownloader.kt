/*
 * Reads the remote dictionary index and turns it into download entries. Both public fetches
 * download and decode index.json under baseUrl on every call. getAvailableLanguageCodes returns
 * only the language codes, while fetchLanguageResource picks one language and prefixes each of its
 * resource paths with baseUrl. getDefaultInstallEntries builds on fetchLanguageResource, so the
 * URLs it collects are already absolute. The class keeps no cached index; the logger and baseUrl
 * are its only own fields.
 */
package quatalio

import app.sync.BaseRepository
import app.sync.CoreEnv
import app.sync.CoreScope
import app.sync.HttpClients
import app.sync.ComponentScope
import co.touchlab.kermit.Logger
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class QuataLioDownloader(instance: ComponentScope) : BaseRepository(instance)
{
	private val logger = Logger(CoreScope.loggerConfig(), "Core - QuataLioDownloadMgr")
	
	/**
	 * Read once at construction; every resource URL the class builds starts with this value.
	 */
	private val baseUrl = CoreEnv.getEnv(
		key = "RENDALIA_DICTIONARY_BASE_URL",
		default = "https://public-data.example/dicts"
	)

	/**
	 * ignoreUnknownKeys lets the index carry fields that the serializable classes do not declare
	 * without decoding failing.
	 */
	private fun JsonBuilder.configureJson() {
		ignoreUnknownKeys = true
	}
	
	/**
	 * Returns an empty list when the code is not in the index. Otherwise it collects the entries
	 * whose default flag is set, in this order: target-language dictionaries, top-level
	 * dictionaries, frequency lists, the fallback frequency URL, then word lists.
	 */
	suspend fun getDefaultInstallEntries(code: String): List<DefaultQuataLio>
	{
		val result = fetchLanguageResource(code) ?: return emptyList()
		logger.d {
			"getDefaultInstallLanguageResource: $result"
		}
		
		val installs = ArrayList<DefaultQuataLio>()
		
		// toLanguages and each of its dictionary lists are iterated without null checks, unlike
		// the nullable top-level lists below.
		result.toLanguages.forEach { lang ->
			lang.dictionaries.forEach { dict ->
				if(dict.default)
				{
					// A null description becomes an empty string here.
					installs += DefaultQuataLio(
						name = dict.name,
						url = dict.url,
						type = QuataLioType.ENTRIES,
						description = dict.description ?: ""
					)
				}
			}
		}

		result.dictionaries?.forEach { dict ->
			if(dict.default)
			{
				// Passes no description, so DefaultQuataLio's own default for that parameter
				// applies.
				installs += DefaultQuataLio(dict.name, dict.url, QuataLioType.ENTRIES)
			}
		}

		result.frequencyLists?.forEach { freq ->
			if(freq.default)
			{
				installs += DefaultQuataLio(freq.name, freq.url, QuataLioType.FREQUENCY, description = freq.description ?: "")
			}
		}

		// If there is no frequencyLists with default, fallback to default frequencyUrl
		if(installs.none { it.type == QuataLioType.FREQUENCY })
		{
			// This must run after the frequencyLists loop. Example: if no frequency list is
			// default and the index gave "/fr/freq.json", one FREQUENCY entry named "Default" is
			// added with baseUrl + "/fr/freq.json", already joined by fetchLanguageResource.
			result.frequencyUrl?.let { url ->
				installs += DefaultQuataLio("Default", url, QuataLioType.FREQUENCY)
			}
		}

		result.wordLists?.forEach { wordList ->
			if(wordList.default)
			{
				installs += DefaultQuataLio(wordList.name, wordList.url, QuataLioType.VOCABULARY)
			}
		}

		return installs
	}
	
	/**
	 * Returns codes in index order, duplicates included. Request or decoding exceptions are not
	 * caught here and reach the caller.
	 */
	suspend fun getAvailableLanguageCodes(): List<String>
	{
		val url = "$baseUrl/index.json"
		val client = HttpClients.defaultClient
		val resp = client.get(url)
		
		val text = resp.body<String>()
		
		// A new Json instance is built on each call, with unknown keys ignored.
		val json = Json {
			configureJson()
		}
		
		val obj = json.decodeFromString(
			deserializer = QuataLioDownloadIndex.serializer(),
			string = text
		)
		
		return obj.languages.map { it.code }
	}
	
	/**
	 * Each path is appended to baseUrl with no separator added, and a non-blank url_zip replaces a
	 * frequency list's url. Returns null when the code is absent.
	 */
	suspend fun fetchLanguageResource(code: String): DownloadableQuataLio?
	{
		// Downloads and decodes the whole index even though only one language is kept, the same
		// way getAvailableLanguageCodes does.
		val url = "$baseUrl/index.json"
		val client = HttpClients.defaultClient
		val resp = client.get(url)
		
		val text = resp.body<String>()
		
		val json = Json {
			configureJson()
		}
		
		val obj = json.decodeFromString(
			deserializer = QuataLioDownloadIndex.serializer(),
			string = text
		)
		
		// If the index lists a code more than once, the first matching language is used.
		val lang = obj.languages.firstOrNull { it.code == code }
		if(lang == null)
		{
			logger.w {
				"No language resource found for language code $code"
			}
			return null
		}
		
		// Resource paths in the index are relative to the base URL
		return lang.copy(
			dictionaries = lang.dictionaries?.map { dictionary ->
				dictionary.copy(
					url = baseUrl + dictionary.url
				)
			},
			frequencyLists = lang.frequencyLists?.map { frequencyLIst ->
				frequencyLIst.copy(
					url = baseUrl + frequencyLIst.url_zip.ifBlank { frequencyLIst.url }
				)
			},
			wordLists = lang.wordLists?.map { wordList ->
				wordList.copy(
					url = baseUrl + wordList.url
				)
			},
			toLanguages = lang.toLanguages.map { toLang ->
				toLang.copy(
					dictionaries = toLang.dictionaries.map { dict ->
						dict.copy(url = baseUrl + dict.url)
					}
				)
			},
			frequencyUrl = lang.frequencyUrl?.let { baseUrl + it },
			conjugationUrl = lang.conjugationUrl?.let { baseUrl + it }
		)
	}
}
