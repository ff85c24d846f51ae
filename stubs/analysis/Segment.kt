// Stands in for KOMORAN's Token (the KOMORAN core is not served): one morph of an analysis, its
// tag, and where it stands in the input sentence (character offsets, end exclusive).
package analysis

class Segment(private val morph: String, private val pos: String, private val beginIndex: Int, private val endIndex: Int) {
    fun morph(): String = morph

    fun pos(): String = pos

    fun beginIndex(): Int = beginIndex

    fun endIndex(): Int = endIndex

    override fun toString() = "$morph/$pos($beginIndex,$endIndex)"
}
