// Stands in for the node of KOMORAN's Aho-Corasick dictionary (the KOMORAN core is not served).
// load() reads a model file of the KOMORAN port, one entry a line, key in jamo units:
//   key<TAB>TAG<TAB>tagId<TAB>score         a scored tag (observation.model)
//   key<TAB>morph/tagId+morph/tagId...      an irregular form and its morphs (irregular.model)
// Lines that are empty or start with '#' are skipped.
package structure

import dict.DictWord
import dict.ScoredTag
import input.InputSource

class TrieNode(private val character: Char = '\u0000', private val parent: TrieNode? = null) {
    private var depth = 0
    private var failure: TrieNode? = null
    private var children: Array<TrieNode?>? = null
    private var values: MutableList<Any?>? = null

    fun setDepth(depth: Int) {
        this.depth = depth
    }

    fun character(): Char = character

    fun parent(): TrieNode? = parent

    fun failure(): TrieNode? = failure

    fun setFailure(node: TrieNode?) {
        failure = node
    }

    /** Kept sorted by character; null while the node has none. */
    fun children(): Array<TrieNode?>? = children

    fun values(): List<Any?>? = values

    fun find(key: String): TrieNode? {
        var node: TrieNode = this
        for (c in key) node = node.children?.firstOrNull { it!!.character == c } ?: return null
        return node
    }

    fun insert(key: String, value: Any?) {
        var node: TrieNode = this
        for (c in key) {
            val existing = node.children?.firstOrNull { it!!.character == c }
            node = existing ?: TrieNode(c, node).also { child ->
                child.depth = node.depth + 1
                node.children = ((node.children ?: emptyArray()) + child).sortedBy { it!!.character }.toTypedArray()
            }
        }
        (node.values ?: ArrayList<Any?>().also { node.values = it }).add(value)
    }

    fun load(stream: InputSource) {
        for (line in stream.lines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val fields = line.split("\t")
            val value = if (fields.size == 4) {
                ScoredTag(fields[1], fields[2].toInt(), fields[3].toDouble())
            } else {
                DictWord(fields[1].split("+").map { Pair(it.substringBeforeLast('/'), it.substringAfterLast('/').toInt()) })
            }
            insert(fields[0], value)
        }
    }
}
