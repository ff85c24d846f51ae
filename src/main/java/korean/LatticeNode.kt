/*
 * Models one lattice node: a span from beginIdx to endIdx, a MorphTag, a score fixed at
 * construction, and a previous-node index.
 */
package korean

import model.MorphTag

class LatticeNode private constructor() {

    lateinit var morphTag: MorphTag

    private var morph: String? = null
    /**
     * Stays -1 until a caller links this node to a predecessor.
     */
    var prevNodeIdx: Int = -1
    var beginIdx: Int = 0
    var endIdx: Int = 0
        set
    var score: Double = 0.0
        private set

    constructor(beginIdx: Int, endIdx: Int, morphTag: MorphTag, score: Double) : this() {
        this.beginIdx = beginIdx
        this.endIdx = endIdx
        this.morphTag = morphTag
        this.score = score
    }

    fun getMorph(): String {
        // A null morph on the tag yields an empty string rather than null.
        return morphTag.morph ?: ""
    }


    override fun toString(): String {
        return "LatticeNode [beginIdx=" + beginIdx + ", endIdx=" + endIdx + ", morphTag=" + morphTag + ", score=" + score + ", prevNodeIdx=" + prevNodeIdx + ", morph=" + morph + "]"
    }
}
