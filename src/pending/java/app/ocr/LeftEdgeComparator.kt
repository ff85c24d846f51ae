package app.ocr

import fe.a_2.b_2

class LeftEdgeComparator : Comparator<b_2> {
    override fun compare(
        a: b_2,
        b: b_2
    ): Int {
        // The arguments are swapped, so this sorts by left edge descending; a null box sorts last.
        return compareValues(b.a()?.left, a.a()?.left)
    }
}
