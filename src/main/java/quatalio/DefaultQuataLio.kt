/*
 * A named URL entry with its QuataLioType and an optional description.
 */
package quatalio

data class DefaultQuataLio(
        val name: String,
        val url: String,
        val type: QuataLioType,
        val description: String = ""
)
