/*
 * Builds a multi-key text matcher in the Aho-Corasick style on top of TrieNode. Keys go in through
 * put or load, and buildFailureLinks then gives every node a fallback link. After that, a
 * TrieCursor from cursor() is fed one character at a time to collectMatches. Each call gathers the
 * values of the node reached and of every node on its failure chain, keyed by the word rebuilt
 * from parent links. Keys must be inserted before failure links are built, or the new nodes lack
 * links.
 */
package app.trie

import collection.NodeStack
import input.InputSource
import structure.TrieNode

class AhoCorasickTrie {
    private val root = TrieNode()

    init {
        root.setDepth(0)
    }

    /**
     * Rebuilds the key a node stands for by walking parent links up to root and prepending each
     * character, so the path root→'a'→'b' yields "ab"; passing root yields the empty string.
     */
    private fun buildWord(node: TrieNode?): String {
        var current = node
        var word = ""
        while (current != root) {
            word = current!!.character().toString() + word
            current = current.parent()
        }
        return word
    }

    private fun pushChildren(stack: NodeStack, children: Array<TrieNode?>?) {
        children?.forEach { stack.push(it) }
    }

    /**
     * A child of root falls back to root. A deeper node walks its parent's failure chain for a
     * node that has a child with the same character. If the chain reaches root without one, it
     * tries root's child with that character, or else root itself.
     */
    private fun computeFailure(node: TrieNode) {
        if (node == root) return
        if (node.parent() == root) {
            node.setFailure(root)
            return
        }
        // This reads the parent's failure link, so the parent must already have one;
        // buildFailureLinks handles each node before pushing its children.
        var suffix = node.parent()!!.failure()
        while (suffix != root) {
            val children = suffix!!.children()
            if (children != null) {
                val index = findChild(children, node.character())
                if (index != -1) {
                    node.setFailure(children[index])
                    break
                }
            }
            suffix = suffix.failure()
        }
        // Still null here means the walk reached root without a match.
        if (node.failure() == null) {
            val rootIdx = findChild(root.children(), node.character())
            if (rootIdx != -1) node.setFailure(root.children()!![rootIdx]) else node.setFailure(root)
        }
    }

    // Children are kept sorted by character, so a binary search finds the match.
    private fun findChild(nodes: Array<TrieNode?>?, c: Char): Int {
        // Returns the index of the child holding c, or -1. For children 'a','c','f' and 'd': mid 1
        // is 'c' < 'd', so low becomes 2; mid 2 is 'f' > 'd', so high becomes 1; the loop ends
        // with -1.
        var low = 0
        var high = nodes!!.size - 1
        while (low <= high) {
            val mid = (low + high) / 2
            when {
                nodes[mid]!!.character() < c -> low = mid + 1
                nodes[mid]!!.character() > c -> high = mid - 1
                nodes[mid]!!.character() == c -> return mid
            }
        }
        return -1
    }

    /**
     * The stack gives a depth-first walk that starts at root; each popped node gets its link
     * before its children are pushed.
     */
    fun buildFailureLinks() {
        val stack = NodeStack()
        stack.clear()
        stack.push(root)

        while (!stack.isEmpty()) {
            val node = stack.pop() as TrieNode
            computeFailure(node)
            node.children()?.takeIf { it.isNotEmpty() }?.let { pushChildren(stack, it) }
        }
    }

    /**
     * Moves the cursor on by one character and returns each matched word with its values. A cursor
     * with no children jumps to its failure link, and with no failure link the result is an empty
     * map. A miss away from root follows the failure link and retries.
     */
    fun collectMatches(cursor: TrieCursor?, c: Char): Map<String, List<Any?>> {
        val matches = HashMap<String, List<Any?>>()

        while (true) {
            val children = cursor?.children()
            if (children == null) {
                val fallback = cursor?.failure() ?: return HashMap()
                cursor?.moveTo(fallback)
                continue
            }

            val index = findChild(children, c)
            if (index != -1) {
                var node = children[index]!!
                node.values()?.let { values ->
                    matches[buildWord(node)] = values
                }
                // Walking the failure chain reports shorter keys ending at the same spot: with
                // keys "she" and "he", reading 'e' after "sh" reports both.
                while (node.failure() != null) {
                    val next = node.failure()
                    next!!.values()?.let { values ->
                        matches[buildWord(next)] = values
                    }
                    node = next
                }
                // The cursor stays on the matched child, so the next call continues from it.
                cursor?.moveTo(children[index])
                return matches
            }

            // Root has no fallback, so an unmatched character ends the call with the map still
            // empty.
            if (cursor?.current() === root) return matches

            cursor?.moveTo(cursor.failure())
        }
    }

    fun load(stream: InputSource) {
        root.load(stream)
    }

    fun put(key: String, value: Any?) = root.insert(key, value)

    /** The values stored under exactly this key, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <V> getValue(key: String): List<V>? = root.find(key)?.values() as List<V>?

    /** Whether some longer key continues this one. */
    fun hasChild(key: CharArray): Boolean = root.find(String(key))?.children()?.isNotEmpty() == true

    /**
     * Each call gives a new cursor that starts at root.
     */
    fun cursor(): TrieCursor = TrieCursor(root)
}
