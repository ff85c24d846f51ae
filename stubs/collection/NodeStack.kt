// Stands in for the node queue of the KOMORAN port's Aho-Corasick trie (the KOMORAN core is not
// served). pop() gives the earliest pushed node, so the failure links are built level by level,
// every shallower node before a deeper one, as Aho-Corasick needs.
package collection

import structure.TrieNode

class NodeStack {
    private val nodes = ArrayDeque<TrieNode?>()

    fun push(node: TrieNode?) = nodes.addLast(node)

    fun pop(): TrieNode? = nodes.removeFirst()

    fun isEmpty(): Boolean = nodes.isEmpty()

    fun clear() = nodes.clear()
}
