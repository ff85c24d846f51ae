/*
 * Serializable enum of five upload kinds, each encoded by its constant name.
 */
package app.sync

@kotlinx.serialization.Serializable
@kotlinx.serialization.SerialName("io.rendalia.srscore.UploadCategory")
enum class UploadCategory {
    SRSMEDIA,
    DICTIONARY,
    WORDLIST,
    FREQUENCY_LIST,
    BOOK,
}
