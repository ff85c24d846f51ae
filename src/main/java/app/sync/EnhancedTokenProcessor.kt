/*
 * Turns raw texts into tokens tagged with study status and frequency. processTokens parses each
 * text into sentence token lists and flattens them. It builds one Word per token from its first
 * term, with Chinese text and pronunciation shaped by the script preference. It then sends all
 * words in one batch to the card updater and to the frequency lookup, and regroups both answers by
 * sentence.
 */
package app.sync

import co.touchlab.kermit.Logger
import app.parser.Term
import app.parser.Token2

class EnhancedTokenProcessor(instance: ComponentScope) : BaseRepository(instance) {
    private val logger = Logger(CoreScope.loggerConfig(), "Core - EnhancedTokenProcessor")

    /**
     * With a first term like "a b", a is taken as simplified and b as traditional; a non-empty
     * preferred form wins, then whichever form equals the surface, then a non-empty simplified
     * form, else the surface.
     */
    private fun chooseDisplayText(token: Token2, config: EnhancedTokenConfig?): String {
        val term = token.terms.getOrNull(0)
        val chunk = term?.term ?: ""
        val parts = chunk.split(" ")
        if (parts.size >= 2) {
            val simplified = parts[0]
            val traditional = parts[1]
            when (config?.cnCharPref) {
                ChineseScript.Simplified -> if (simplified.isNotEmpty()) return simplified
                ChineseScript.Traditional -> if (traditional.isNotEmpty()) return traditional
                null -> { }
            }
            if (token.surface == traditional) return traditional
            if (token.surface == simplified) return simplified
            if (simplified.isNotEmpty()) return simplified
        }
        return token.surface
    }

    /**
     * For zh and yue an empty annotation, "1" or "2" gives way to the configured preference value;
     * an empty annotation with no preference yields an empty string.
     */
    private fun pronunciationFor(language: String, term: Term?, config: EnhancedTokenConfig?): String {
        return when (language) {
            "ja" -> term?.reading ?: ""
            "zh", "yue" -> {
                val annotation = term?.cnCharForm?.value?.toString() ?: ""
            
                if (annotation.isEmpty()) {
                    config?.cnCharPref?.value ?: ""
                } else if (annotation == "1" || annotation == "2") {
                    config?.cnCharPref?.value ?: annotation
                } else {
                    annotation
                }
            }
            else -> ""
        }
    }

    private fun textFor(language: String, token: Token2, config: EnhancedTokenConfig?): String {
        return if (language == "zh" || language == "yue") {
            chooseDisplayText(token, config)
        } else {
            token.terms.getOrNull(0)?.term ?: token.surface
        }
    }

    suspend fun processTokens(lang: String, texts: List<String>, config: EnhancedTokenConfig?): List<List<EnhancedToken>> {
        val tokenized = getParsingMgr().parseAll(lang, texts)
        val allTokens = tokenized.flatten()
        val words = allTokens.map { tok ->
            val term = tok.terms.getOrNull(0)
            Word(
                textFor(lang, tok, config),
                pronunciationFor(lang, term, config),
                term?.pos ?: ""
            )
        }

        // statuses and freqs are read by flat index below, so each call must return one entry per
        // word in the same order.
        val statuses = getInstance().cardUpdater.updateWords(lang, words)
        val dictForms = words.map { w -> w.dictForm }
        val freqs =  getQuataLioManager().getPrimaryFrequencies(lang, dictForms)

        // Index of the first token of each sentence in the flattened list
        val starts = mutableListOf<Int>(0)
        // With sentences of 3 and 2 tokens, starts becomes [0, 3, 5], so token 1 of sentence 1
        // maps to flat position 4.
        tokenized.forEach { sent -> starts.add(starts.last() + sent.size) }

        val results = tokenized.mapIndexed() { index, sentenceTokens ->
            sentenceTokens.mapIndexed() { tokenIndex, tok ->
                val pos = starts[index] + tokenIndex
                EnhancedToken(
                    tok,
                    statuses[pos],
                    freqs[pos]
                )
            }
        }
        return results
    }
}
