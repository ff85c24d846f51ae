// Stands in for KOMORAN's FindContext (the KOMORAN core is not served): where a running
// Aho-Corasick search over app.trie.AhoCorasickTrie stands between characters.
package app.trie

import structure.TrieNode

class TrieCursor(private var node: TrieNode?) {
    fun current(): TrieNode? = node

    fun children(): Array<TrieNode?>? = node?.children()

    fun failure(): TrieNode? = node?.failure()

    fun moveTo(next: TrieNode?) {
        node = next
    }
}
