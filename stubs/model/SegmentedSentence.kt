// Stands in for KOMORAN's KomoranResult and MorphTag (the KOMORAN core is not served): the best
// path of one analysis, and its morphs with their places in the input sentence.
package model

import analysis.Segment
import korean.LatticeNode
import text.TextProcessor

class MorphTag(var morph: String, var tag: String, var tagId: Int) {
    override fun toString() = "$morph/$tag"
}

class SegmentedSentence(private val nodes: MutableList<LatticeNode>, private val jasoUnits: String) {
    private val parser = TextProcessor()

    /** Morphs in order, with begin/end as character offsets of the input; the end node is left out. */
    fun tokenList(): List<Segment> {
        val areas = parser.getSyllableAreaList(jasoUnits)
        val segments = ArrayList<Segment>()
        var prevBeginIdx = 0
        for (node in nodes) {
            if (node.morphTag.tag == "EOE") continue
            // Middle morphs of an irregular form or pre-analysed word start where the one before did.
            if (node.beginIdx < 0) node.beginIdx = prevBeginIdx
            var begin = 0
            var end = 0
            for ((i, area) in areas.withIndex()) {
                if (area.first <= node.beginIdx && node.beginIdx <= area.second) begin = i
                if (area.first < node.endIdx && node.endIdx <= area.second) end = i + 1
            }
            segments.add(Segment(parser.combine(node.morphTag.morph), node.morphTag.tag, begin, end))
            prevBeginIdx = node.beginIdx
        }
        return segments
    }
}
