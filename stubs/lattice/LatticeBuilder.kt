// Stands in for KOMORAN's CombinationRuleChecker and NounJosaCombinationRuleChecker (the KOMORAN
// core is not served): whether a particle may follow a noun, which depends on whether the noun
// ends in a final consonant (밥 + 을, 나 + 를).
package lattice

import korean.JasoMatcher
import korean.TextBuffer

interface Config {
    fun isValidRule(prevMorph: String, prevTagId: Int, morph: String, tagId: Int): Boolean
}

class LatticeBuilder(private val morphUtil: JasoMatcher, private val tagUtil: TextBuffer) : Config {
    /** Particle tag to its forms after a final consonant and after a vowel, in jamo units. */
    private val forms = mapOf(
        "JKS" to (listOf("ㅇㅣ") to listOf("ㄱㅏ")),
        "JKC" to (listOf("ㅇㅣ") to listOf("ㄱㅏ")),
        "JKO" to (listOf("ㅇㅡㄹ") to listOf("ㄹ", "ㄹㅡㄹ")),
        "JKV" to (listOf("ㅇㅏ") to listOf("ㅇㅑ")),
        "JC" to (listOf("ㄱㅘ", "ㅇㅣㄴㅏ", "ㅇㅣㄹㅏㅇ") to listOf("ㅇㅘ", "ㄴㅏ", "ㄹㅏㅇ")),
        "JKB" to (listOf("ㄱㅘ", "ㅇㅡㄹㅗ") to listOf("ㅇㅘ", "ㄹㅗ")),
        "JX" to (listOf("ㅇㅡㄴ", "ㅇㅣㄹㅏㄴ") to listOf("ㄴㅡㄴ", "ㄹㅏㄴ")),
    )

    override fun isValidRule(prevMorph: String, prevTagId: Int, morph: String, tagId: Int): Boolean {
        if (!tagUtil.isNoun(prevTagId)) return true
        val (afterConsonant, afterVowel) = forms[tagUtil.getPos(tagId)] ?: return true
        // Only the paired forms are checked; another particle of the tag (에, 처럼) may follow any noun.
        if ((afterConsonant + afterVowel).none { morphUtil.isSameJaso(morph, it) }) return true
        val allowed = if (morphUtil.hasFinalConsonant(prevMorph)) afterConsonant else afterVowel
        return allowed.any { morphUtil.isSameJaso(morph, it) }
    }
}
