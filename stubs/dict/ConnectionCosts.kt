// Stands in for KOMORAN's Observation, ScoredTag and IrregularNode (the KOMORAN core is not
// served): the morph dictionary with each morph's tags and their observation scores, kept in the
// port's Aho-Corasick trie under the morph's jamo units.
package dict

import app.trie.AhoCorasickTrie
import input.InputSource
import text.TextProcessor

class ConnectionCosts {
    private val dictionary = AhoCorasickTrie()

    fun getTrieDictionary(): AhoCorasickTrie = dictionary

    fun load(stream: InputSource) = dictionary.load(stream)

    /** Adds a tag to the morph; a tag the morph already has is not added twice. */
    fun put(morph: String, tag: String, tagId: Int, score: Double) {
        val key = TextProcessor().parse(morph)
        val known = dictionary.getValue<ScoredTag>(key)
        if (known?.any { it.tag == tag } == true) return
        dictionary.put(key, ScoredTag(tag, tagId, score))
    }
}

class ScoredTag(val tag: String, val tagId: Int, val score: Double)

/** An irregular form: the morphs (jamo units, tag id) it stands for, e.g. "ㄷㅗㅐ" for ㄷㅗㅣ + ㅇㅓ. */
class DictWord(val tokens: List<Pair<String, Int>>) {
    val firstPosId: Int get() = tokens.first().second
}
