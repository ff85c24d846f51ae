// Stands in for KOMORAN's Resources, PosTable, Transition and TagUtil (the KOMORAN core is not
// served): the four model files of the Korean analyser. Formats, one entry a line:
//   pos.table          TAG<TAB>id
//   observation.model  see structure.TrieNode
//   transition.model   PREV_TAG<TAB>NEXT_TAG<TAB>score   (a pair not listed cannot follow)
//   irregular.model    see structure.TrieNode
package korean

import app.trie.AhoCorasickTrie
import cost.CostConstants
import dict.ConnectionCosts
import input.InputSource

class ResourceLoader {
    private var table: PosTable? = null
    private var observation: ConnectionCosts? = null
    var transition: Transition? = null
        private set
    var irrTrie: AhoCorasickTrie? = null
        private set

    fun getTable(): PosTable? = table

    fun getObservation(): ConnectionCosts? = observation

    fun load(posTable: InputSource, observation: InputSource, transition: InputSource, irregular: InputSource) {
        val table = PosTable(posTable)
        this.table = table
        CostConstants.publish(table::getId)
        this.observation = ConnectionCosts().also {
            it.load(observation)
            it.getTrieDictionary().buildFailureLinks()
        }
        this.transition = Transition(transition, table)
        irrTrie = AhoCorasickTrie().also {
            it.load(irregular)
            it.buildFailureLinks()
        }
    }
}

class PosTable(source: InputSource) {
    private val ids = HashMap<String, Int>()
    private val tags = HashMap<Int, String>()

    init {
        for (line in source.lines()) {
            val fields = line.split("\t")
            if (fields.size != 2) continue
            ids[fields[0]] = fields[1].trim().toInt()
            tags[fields[1].trim().toInt()] = fields[0]
        }
    }

    /** -1 for a tag the table does not list. */
    fun getId(tag: String): Int = ids[tag] ?: -1

    fun getPos(id: Int): String? = tags[id]

    fun size(): Int = (tags.keys.maxOrNull() ?: -1) + 1
}

class Transition(source: InputSource, table: PosTable) {
    private val scores = Array(table.size()) { DoubleArray(table.size()) { Double.NEGATIVE_INFINITY } }

    init {
        for (line in source.lines()) {
            val fields = line.split("\t")
            if (fields.size != 3 || line.startsWith("#")) continue
            scores[table.getId(fields[0])][table.getId(fields[1])] = fields[2].toDouble()
        }
    }

    fun get(prevId: Int, nextId: Int): Double =
        if (prevId in scores.indices && nextId in scores.indices) scores[prevId][nextId] else Double.NEGATIVE_INFINITY
}

/** Which tag ids are nouns, for the noun-particle rule. */
class TextBuffer(private val table: PosTable) {
    private val nouns = setOf("NNG", "NNP", "NNB", "NP", "NR")

    fun isNoun(tagId: Int): Boolean = table.getPos(tagId) in nouns

    fun getPos(tagId: Int): String? = table.getPos(tagId)
}
