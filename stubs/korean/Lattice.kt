// Stands in for KOMORAN's Lattice (the KOMORAN core is not served): the nodes of one sentence,
// indexed by where they end (in jamo units), each linked to its best predecessor by Viterbi
// (predecessor score + transition score + observation score), and the best paths back from the end.
// Negative indices hold the middle morphs of a multi-morph entry (irregular form, pre-analysed word).
package korean

import cost.CostConstants
import dict.ConnectionCosts
import dict.DictWord
import dict.ScoredTag
import lattice.Config
import model.MorphTag

class Lattice(resources: ResourceLoader, userDic: ConnectionCosts?, private val nbest: Int, private val ruleChecker: Config) {
    private val posTable = resources.getTable()!!
    private val transition = resources.transition!!
    private val observation = resources.getObservation()!!.getTrieDictionary()
    private val irregular = resources.irrTrie!!
    private val userDictionary = userDic?.getTrieDictionary()
    private val observationCursor = observation.cursor()
    private val irregularCursor = irregular.cursor()
    private val userDicCursor = userDictionary?.cursor()
    private val nodes = HashMap<Int, MutableList<LatticeNode>>()
    private var lastIdx = -1
    private var irrIdx = 0

    init {
        nodes[0] = mutableListOf(LatticeNode(-1, 0, MorphTag("BOE", "BOE", CostConstants.BOE_ID), 0.0))
    }

    @Suppress("UNCHECKED_CAST")
    fun retrievalObservation(jaso: Char): Map<String, List<ScoredTag>> =
        observation.collectMatches(observationCursor, jaso) as Map<String, List<ScoredTag>>

    @Suppress("UNCHECKED_CAST")
    fun retrievalIrregularNodes(jaso: Char): Map<String, List<DictWord>> =
        irregular.collectMatches(irregularCursor, jaso) as Map<String, List<DictWord>>

    @Suppress("UNCHECKED_CAST")
    fun retrievalUserDicObservation(jaso: Char): Map<String, List<ScoredTag>>? =
        userDictionary?.collectMatches(userDicCursor, jaso) as Map<String, List<ScoredTag>>?

    fun getNodeList(index: Int): List<LatticeNode>? = nodes[index]

    /** A pre-analysed word: its morphs chained through negative indices from beginIdx to endIdx. */
    fun put(beginIdx: Int, endIdx: Int, morphs: List<Pair<String, String>>) {
        if (morphs.size == 1) {
            put(beginIdx, endIdx, morphs[0].first, morphs[0].second, posTable.getId(morphs[0].second), 0.0)
            return
        }
        for ((i, morph) in morphs.withIndex()) {
            val from = if (i == 0) beginIdx else irrIdx
            val to = if (i == morphs.size - 1) endIdx else irrIdx - 1
            put(from, to, morph.first, morph.second, posTable.getId(morph.second), 0.0)
            irrIdx--
        }
    }

    /** An irregular form: its morphs, each with its observation score, chained like put(morphs). */
    fun put(beginIdx: Int, endIdx: Int, irregularNode: DictWord) {
        val tokens = irregularNode.tokens
        val prevNodes = getNodeList(beginIdx) ?: return
        var from = beginIdx
        var fromNodes: List<LatticeNode> = prevNodes
        for ((i, token) in tokens.withIndex()) {
            val scoredTag = scoredTagsOf(token.first)?.firstOrNull { it.tagId == token.second } ?: return
            val to = if (i == tokens.size - 1) endIdx else irrIdx - 1
            val node = bestNode(fromNodes, from, to, token.first, scoredTag.tag, scoredTag.tagId, scoredTag.score) ?: return
            appendNode(node)
            // The last morph is also kept as an IRR node, which the next jamo may extend.
            if (i == tokens.size - 1) appendNode(makeNode(from, endIdx, token.first, "IRR", -1, 0.0, 0))
            if (i < tokens.size - 1) {
                from = irrIdx - 1
                fromNodes = getNodeList(from)!!
                irrIdx--
            }
        }
    }

    private fun scoredTagsOf(morph: String): List<ScoredTag>? = observation.getValue(morph)

    /** Adds the node with its best predecessor(s) ending at beginIdx; false if none may precede it. */
    fun put(beginIdx: Int, endIdx: Int, morph: String, tag: String, tagId: Int, score: Double): Boolean {
        val prevNodes = getNodeList(beginIdx) ?: return false
        if (nbest == 1) {
            appendNode(bestNode(prevNodes, beginIdx, endIdx, morph, tag, tagId, score) ?: return false)
            return true
        }
        val candidates = prevNodes.indices.mapNotNull { i ->
            val total = pathScore(prevNodes[i], morph, tagId) ?: return@mapNotNull null
            makeNode(beginIdx, endIdx, morph, tag, tagId, total + score, i)
        }.sortedByDescending { it.score }.take(nbest)
        candidates.forEach { appendNode(it) }
        return candidates.isNotEmpty()
    }

    private fun bestNode(prevNodes: List<LatticeNode>, beginIdx: Int, endIdx: Int, morph: String, tag: String, tagId: Int, score: Double): LatticeNode? {
        var best = Double.NEGATIVE_INFINITY
        var bestIdx = -1
        for (i in prevNodes.indices) {
            val total = pathScore(prevNodes[i], morph, tagId) ?: continue
            if (total > best) {
                best = total
                bestIdx = i
            }
        }
        return if (bestIdx == -1) null else makeNode(beginIdx, endIdx, morph, tag, tagId, best + score, bestIdx)
    }

    /** The previous node's score plus the transition to tagId, or null when it may not precede it. */
    private fun pathScore(prev: LatticeNode, morph: String, tagId: Int): Double? {
        val prevTagId = prev.morphTag.tagId
        if (prevTagId == -1) return null
        // A word boundary counts as the beginning of the next word.
        val (fromId, fromMorph) = if (prevTagId == CostConstants.EOE_ID) CostConstants.BOE_ID to "BOE" else prevTagId to prev.getMorph()
        val transitionScore = transition.get(fromId, tagId)
        if (transitionScore == Double.NEGATIVE_INFINITY) return null
        if (!ruleChecker.isValidRule(fromMorph, fromId, morph, tagId)) return null
        return transitionScore + prev.score
    }

    fun makeNode(beginIdx: Int, endIdx: Int, morph: String, tag: String, tagId: Int, score: Double, prevNodeIdx: Int): LatticeNode =
        LatticeNode(beginIdx, endIdx, MorphTag(morph, tag, tagId), score).also { it.prevNodeIdx = prevNodeIdx }

    /** Adds the node under its end index and returns its place there. */
    fun appendNode(node: LatticeNode): Int {
        val list = nodes.getOrPut(node.endIdx) { ArrayList() }
        list.add(node)
        return list.size - 1
    }

    fun setLastIdx(lastIdx: Int) {
        this.lastIdx = lastIdx
    }

    fun appendEndNode(): Boolean = put(lastIdx, lastIdx + 1, "EOE", "EOE", CostConstants.EOE_ID, 0.0)

    /** Each path from an end node back to the first node, end node first; null if none reached the end. */
    fun findNBestPath(): List<List<LatticeNode>>? {
        val endNodes = getNodeList(lastIdx + 1) ?: return null
        return endNodes.map { endNode ->
            val path = mutableListOf(endNode)
            var node = endNode
            var prevEnd = endNode.endIdx
            while (true) {
                var prev = getNodeList(node.beginIdx)!![node.prevNodeIdx]
                if (prev.endIdx < 0) {
                    prev = LatticeNode(prev.beginIdx, prevEnd, prev.morphTag, prev.score).also { it.prevNodeIdx = prev.prevNodeIdx }
                }
                path.add(prev)
                prevEnd = prev.endIdx
                node = prev
                if (node.beginIdx == 0) break
            }
            path
        }.sortedByDescending { it[0].score }
    }
}
