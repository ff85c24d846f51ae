package app.srs.home

import app.user.Language

/**
 * Compares [Language] objects by their name.
 */
internal class NameComparator : Comparator<Language> {
    /**
     * Ordering follows the natural order of name, and equal names compare as 0.
     */
    override fun compare(a: Language, b: Language) = compareValues(a.name, b.name)
}
