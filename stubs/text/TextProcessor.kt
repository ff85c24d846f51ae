// Stands in for KOMORAN's KoreanUnitParser (the KOMORAN core is not served): splits Hangul
// syllables into their jamo (the units the analysis runs on) and puts jamo back into syllables.
package text

class TextProcessor {
    companion object {
        private val CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
        private val JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
        private val JONG = "\u0000ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"
    }

    /** "먹었다" gives "ㅁㅓㄱㅇㅓㅆㄷㅏ"; other characters stay as they are. */
    fun parse(text: String): String = parseWithType(text).joinToString("")

    /** The same units as parse, one string each. */
    fun parseWithType(text: String): List<String> {
        val units = ArrayList<String>()
        for (ch in text) {
            if (ch in '\uAC00'..'\uD7A3') {
                val code = ch - '\uAC00'
                units.add(CHO[code / (21 * 28)].toString())
                units.add(JUNG[code % (21 * 28) / 28].toString())
                if (code % 28 != 0) units.add(JONG[code % 28].toString())
            } else {
                units.add(ch.toString())
            }
        }
        return units
    }

    fun combineWithType(units: List<String>): String = combine(units.joinToString(""))

    /** Puts every initial + vowel (+ final, unless a vowel follows it) back into one syllable. */
    fun combine(jaso: String): String = buildString {
        var i = 0
        while (i < jaso.length) {
            val cho = CHO.indexOf(jaso[i])
            val jung = if (i + 1 < jaso.length) JUNG.indexOf(jaso[i + 1]) else -1
            if (cho < 0 || jung < 0) {
                append(jaso[i]); i++; continue
            }
            var jong = if (i + 2 < jaso.length) JONG.indexOf(jaso[i + 2]) else -1
            if (jong <= 0 || (i + 3 < jaso.length && JUNG.indexOf(jaso[i + 3]) >= 0)) jong = 0
            append('\uAC00' + (cho * 21 + jung) * 28 + jong)
            i += if (jong > 0) 3 else 2
        }
    }

    /** For each syllable (or other character) of combine(jaso), its unit range [first, second). */
    fun getSyllableAreaList(jaso: String): List<Pair<Int, Int>> {
        val areas = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < jaso.length) {
            val cho = CHO.indexOf(jaso[i])
            val jung = if (i + 1 < jaso.length) JUNG.indexOf(jaso[i + 1]) else -1
            if (cho < 0 || jung < 0) {
                areas.add(Pair(i, i + 1)); i++; continue
            }
            var jong = if (i + 2 < jaso.length) JONG.indexOf(jaso[i + 2]) else -1
            if (jong <= 0 || (i + 3 < jaso.length && JUNG.indexOf(jaso[i + 3]) >= 0)) jong = 0
            val end = i + if (jong > 0) 3 else 2
            areas.add(Pair(i, end))
            i = end
        }
        return areas
    }
}
