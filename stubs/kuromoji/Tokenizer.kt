// Stand-in for the Kotlin kuromoji port the Japanese parser builds its tokenizer from (its
// Tokenizer and Tokenizer.Builder; not served by any registry, and the released
// com.atilika.kuromoji reads another dictionary format). Only the members DictionaryLoader calls.
// It does the real work: a Viterbi lattice over the dictionary files the resolver hands out, read
// with the app's own kuromoji readers (app.fst, app.codec):
//   fst.bin                      surface -> id (FstMap)
//   tokenInfoTargetMap.bin       id -> entry numbers (sparse int matrix)
//   tokenInfoDictionary.bin      entry -> [leftId, rightId, wordCost, posId] (int matrix)
//   tokenInfoFeaturesMap.bin     entry -> [conjugationForm, detail, readings] (string matrix)
//   tokenInfoPartOfSpeechMap.bin posId -> part of speech (string array)
//   connectionCosts.bin          [rightId of the left word][leftId of the right word] (int matrix)
//   characterDefinitions.bin     [from, to, category] ranges; per category [invoke, group, length];
//                                category names (int matrix, int matrix, string array)
//   unknownDictionary.bin        [category, leftId, rightId, wordCost, posId] (int matrix)
package kuromoji

import app.codec.IntArrayReader
import app.codec.StringArrayReader
import app.fst.FstMap
import app.morphology.Morpheme
import app.resource.TrieCursor

class Tokenizer private constructor(resolver: TrieCursor) {
    private val fst = FstMap.load(resolver)
    private val costs = IntArrayReader.readIntMatrix(resolver.open("connectionCosts.bin"))
    private val entries = IntArrayReader.readIntMatrix(resolver.open("tokenInfoDictionary.bin"))
    private val features = StringArrayReader.readStringMatrix(resolver.open("tokenInfoFeaturesMap.bin"))
    private val partsOfSpeech = StringArrayReader.readStringArray(resolver.open("tokenInfoPartOfSpeechMap.bin"))
    private val targets = IntArrayReader.readSparseIntMatrix(resolver.open("tokenInfoTargetMap.bin"))
    private val charRanges: Array<IntArray>
    private val invokes: Array<IntArray>
    private val unknown = IntArrayReader.readIntMatrix(resolver.open("unknownDictionary.bin"))

    init {
        val definitions = resolver.open("characterDefinitions.bin")
        charRanges = IntArrayReader.readIntMatrix(definitions)
        invokes = IntArrayReader.readIntMatrix(definitions)
        StringArrayReader.readStringArray(definitions)
    }

    class Builder {
        private var resolver: TrieCursor? = null

        fun resolver(resolver: TrieCursor): Builder = apply { this.resolver = resolver }

        fun build(): Tokenizer = Tokenizer(resolver!!)
    }

    private class Node(
        val start: Int, val end: Int, val leftId: Int, val rightId: Int, val cost: Int,
        val entry: Int, val posId: Int, val known: Boolean,
    ) {
        var total = Int.MAX_VALUE
        var previous: Node? = null
    }

    private fun categoryOf(c: Char): Int =
        charRanges.firstOrNull { c.code >= it[0] && c.code <= it[1] }?.get(2) ?: 0

    private fun connect(node: Node, before: List<Node>) {
        for (previous in before) {
            val total = previous.total + costs[previous.rightId][node.leftId] + node.cost
            if (total < node.total) {
                node.total = total
                node.previous = previous
            }
        }
    }

    /** The lowest-cost path of dictionary words (and unknown-word runs) through [text]. */
    fun tokenize(text: String): List<Morpheme> {
        val n = text.length
        val endingAt = Array(n + 1) { mutableListOf<Node>() }
        endingAt[0].add(Node(0, 0, 0, 0, 0, -1, -1, true).apply { total = 0 })
        for (i in 0 until n) {
            if (endingAt[i].isEmpty()) continue
            val starting = mutableListOf<Node>()
            for (j in i + 1..n) {
                val id = fst.lookup(text.substring(i, j))
                if (id < 0) break
                if (id == 0) continue
                for (entry in targets.getOrNull(id) ?: continue) {
                    val row = entries[entry]
                    starting.add(Node(i, j, row[0], row[1], row[2], entry, row[3], true))
                }
            }
            val category = categoryOf(text[i])
            val (invoke, group, length) = invokes[category]
            if (invoke == 1 || starting.isEmpty()) {
                var run = i + 1
                while (run < n && categoryOf(text[run]) == category) run++
                val lengths = (1..length).filter { i + it <= run }.toMutableSet()
                if (group == 1) lengths.add(run - i)
                if (lengths.isEmpty()) lengths.add(1)
                for (l in lengths) for (row in unknown) if (row[0] == category) {
                    starting.add(Node(i, i + l, row[1], row[2], row[3], -1, row[4], false))
                }
            }
            for (node in starting) {
                connect(node, endingAt[i])
                endingAt[node.end].add(node)
            }
        }
        val eos = Node(n, n, 0, 0, 0, -1, -1, true)
        connect(eos, endingAt[n])
        val path = generateSequence(eos.previous) { it.previous }.takeWhile { it.posId >= 0 }.toList().asReversed()
        return path.map { node ->
            val surface = text.substring(node.start, node.end)
            val pos = partsOfSpeech[node.posId]
            if (node.known) {
                val (conjugationForm, detail, readings) = features[node.entry]
                Morpheme(surface, pos, conjugationForm, true, detail, readings)
            } else {
                Morpheme(surface, pos, surface, false, "", "")
            }
        }
    }
}
