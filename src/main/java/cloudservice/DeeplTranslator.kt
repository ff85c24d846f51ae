/*
 * Translates short text through a cloud function that forwards it to DeepL, and maps the
 * subscription status from deckRepository to a translation quota. translate strips arrow symbols,
 * rejects text over 200 characters, normalizes both language codes with the String extensions, and
 * then posts the text with the user id as bearer token. A 200 reply is read as DeeplResponse; any
 * other status is logged and returned as an error in ProcessedDeeplResponse.
 */
package cloudservice

import app.sync.CoreScope
import co.touchlab.kermit.Logger
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import app.sync.ComponentScope
import app.sync.CoreEnv
import app.sync.HttpClients
import app.sync.BaseRepository

class DeeplTranslator(instance: ComponentScope) :
	BaseRepository(instance) {

	private val logger = Logger(CoreScope.loggerConfig(), "Core - DeeplTranslator")

	private val cloudFunctionBaseUrl = CoreEnv.getEnv(
		"RENDALIA_CLOUD_FUNCTION_BASE_URL",
		"https://functions.example"
	)
	/**
	 * Defaults to the base URL plus "/app", so overriding only the base variable also moves this
	 * URL.
	 */
	private val cloudFunctionAppUrl: String =
		CoreEnv.getEnv("RENDALIA_CLOUD_FUNCTION_APP_URL", "$cloudFunctionBaseUrl/app")

	private val freeTrialLimit = 3
	private val betaLimit = 20
	private val alphaLimit = 40

	/**
	 * An unknown or missing status yields 0; for example "BETA" gives 20.
	 */
	suspend fun getTranslationLimit(): Int {
		val status = deckRepository.getSubscriptionStatus()
		val count = when (status) {
			"FREE_TRIAL" -> freeTrialLimit
			"ALPHA" -> alphaLimit
			"BETA" -> betaLimit
			else -> 0
		}
		return count
	}


	private val arrowSymbols = "↑↓→←↔↕↨▲▼►◄"

	private fun toUnicodeEscape(char: Char): CharSequence {
		// create a hex escaped unicode string
		return "\\" + "u" + char.code.toString(16)
	}

	/**
	 * Rebuilds the character-class regex on every call and removes each occurrence of any listed
	 * arrow.
	 */
	fun String.stripArrows(): String {
		val symbolGroup =
			arrowSymbols.toList().joinToString("") { toUnicodeEscape(it) }
		val regex = Regex("[$symbolGroup]")
		return regex.replace(this, "")
	}

	/**
	 * Applied to the source language only, so the Chinese variants collapse to "zh".
	 */
	fun String.cleanZhLocale(): String {
		return when (this) {
			"zh_CN", "zh_TW", "yue" -> "zh"
			else -> this
		}
	}

	/**
	 * Applied to the target language only; zh_CN and zh_TW pass through unchanged here, unlike in
	 * cleanZhLocale.
	 */
	fun String.toDeeplLanguage(): String {
		return when (this) {
			"en" -> "en-US"
			"pt" -> "pt-BR"
			"yue" -> "zh"
			else -> this
		}
	}


	suspend fun translate(text: String, sourceLang: String, targetLang: String): ProcessedDeeplResponse {
		val textWithoutArrows =  text.stripArrows()
		// The length is checked after stripping, so arrows don't count, and no request is sent
		// when over the limit.
		if (textWithoutArrows.length > 200) {
			return ProcessedDeeplResponse(
				"",
				"",
				error = "Text length is over the maximum of 200 characters: ${textWithoutArrows.length} characters"
			)
		}
		val targetLangDeepl = targetLang.toDeeplLanguage()
		val sourceLangCleaned = sourceLang.cleanZhLocale()
		logger
			.i { "Translating $textWithoutArrows from $sourceLangCleaned (originally $sourceLang) to $targetLangDeepl (originally $targetLang)" }
		val client = HttpClients.jsonDefaultClient

		val url = "$cloudFunctionAppUrl/auth/deepl-translate/"
		// The languages go in the query string, while the body is the raw stripped text.
		val response = client.post(url) {
			this.url {
				parameters.append("targetLanguage", targetLangDeepl)
				parameters.append("sourceLanguage", sourceLangCleaned)
			}
			bearerAuth(deckRepository.getUserId())
			timeout {
				// Only the connect timeout is set; request and socket timeouts stay at the
				// client's defaults.
				connectTimeoutMillis = 10_000
			}
			setBody(textWithoutArrows)
		}
		// Only status 200 counts as success, so other 2xx codes take the error branch.
		val translations: ProcessedDeeplResponse = if (response.status == HttpStatusCode.OK) {
			val result = response.body<DeeplResponse>()
			val text = result.text
			val detectedSourceLang = result.detectedSourceLang
			ProcessedDeeplResponse(text, detectedSourceLang, "Deepl")
		} else {
			val status = response.status
			val body = response.bodyAsText()
			val prompt =
				"Error getting translations from deepl for $textWithoutArrows from $sourceLangCleaned (originally $sourceLang) to $targetLangDeepl (originally $targetLang): $status: $body"
			logger.w { prompt }
			ProcessedDeeplResponse("", "", error = prompt)
		}
		return translations
	}
}
