/*
 * Orders lines by left edge, rightmost first; lines without a box sort last.
 */
package app.ocr

import com.google.mlkit.vision.text.Text

class LeftEdgeComparator : Comparator<Text.Line> {
    override fun compare(
        a: Text.Line,
        b: Text.Line
    ): Int {
        return compareValues(b.boundingBox?.left, a.boundingBox?.left)
    }
}
