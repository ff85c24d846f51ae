/*
 * Offers two stateless checks on jamo text: whether the last character is a consonant jamo, and
 * exact character-by-character equality.
 */
package korean

class JasoMatcher {

    fun hasFinalConsonant(morph: String): Boolean {
        // An empty morph throws here because the index becomes -1.
        val ch = morph[morph.length - 1]
        return ch >= '\u3131' && ch < '\u314f' && ch != '\u3138' && ch != '\u3143' && ch != '\u3149'
    }

    fun isSameJaso(sourceMorph: String, compareMorphJaso: String): Boolean {
        // Differing lengths return false before any character is compared.
        if (sourceMorph.length != compareMorphJaso.length) return false
        for (i in compareMorphJaso.indices) {
            if (sourceMorph[i] != compareMorphJaso[i]) return false
        }
        return true
    }
}
