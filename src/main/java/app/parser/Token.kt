/*
 * Represents parsed tokens as a sealed hierarchy of five kinds, each with a string value and an
 * integer index, so a when over Token can be exhaustive.
 */
package app.parser

sealed class Token {
    abstract val value: String
    abstract val index: Int

    /**
     * Data-class equality compares both value and index, so the same text at different indexes
     * gives unequal tokens.
     */
    data class Break(override val value: String, override val index: Int) : Token()
    data class Ignore(override val value: String, override val index: Int) : Token()
    data class Semantic(override val value: String, override val index: Int) : Token()
    data class Text(override val value: String, override val index: Int) : Token()
    data class Whitespace(override val value: String, override val index: Int) : Token()
}
