/*
 * Builds the serializable detail view of a course card from a Card by laying out the card's values
 * as one indexed list and copying positions into named properties. Which properties are filled,
 * and what a position means, depends on the card's type id: types 1 to 4 share one layout in which
 * a few positions change meaning between types, and type 5 has its own layout. For any other type
 * only the common header properties are set and the rest stay null. The nested data classes hold
 * the parsed audio, video sections and character breakdown that the init block produces.
 */
package app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The constructor parameters are transient, so they are inputs to the init block and are not
 * serialized; only the properties declared in the class body are.
 */
@Serializable
class CourseCardDetail(
    @Transient private val source: Card? = null,
    @Transient private val isPrimary: Boolean = true,
    @Transient private val lang: String = "",
    @Transient private val isWordEntry: Boolean = false
) {
    @SerialName("id")
    private val id: Long
    private val typeId: Long
    private val isNew: Boolean
    private val isLocked: Boolean
    private val title: String
    private var notes: String
    private var extraInfo: String? = null
    private var targetWord: String? = null
    private var sentence: String? = null
    private var pronunciation: String? = null
    private var mnemonics: String? = null
    private var audio: List<Audio>? = null
    private var video: Video? = null
    private var sentenceTranslation: String? = null
    private var literalTranslation: String? = null
    private var additionalTextOnFront: String? = null
    private var definitions: String? = null
    private var images: List<String>? = null
    private var characterBreakdown: CharacterBreakdown? = null
    private var exampleSentences: String? = null
    /**
     * The property is serialized under the key "char" rather than its Kotlin name.
     */
    @SerialName("char")
    private var character: String? = null
    private var keyword: String? = null
    private var svg: String? = null
    private var meaning: String? = null
    private var story: String? = null
    private var fontImage: String? = null
    private var charImage: String? = null
    private var components: String? = null
    private var componentIn: String? = null
    private var radicals: String? = null
    private var appearsIn: String? = null
    private var kunyomiOnyomi: String? = null
    private var variants: String? = null
    private var subtype: String? = null
    private var variantOf: String? = null

    init {
        // Construction without a source fails here with IllegalStateException; the smart cast
        // after the check lets later lines use source without null handling.
        check(source != null)
        // Index 0 is the primary field and index 1 the secondary field; the split card fields
        // start at index 2, so every getOrNull index below counts from this combined list.
        val fieldsList = listOf(source.primaryField, source.secondaryField) + CardManager.splitCardFields(source.fields)
        id = source.id
        isNew = source.reviewCount == 0L
        // A card is locked only when built as primary and its isSample value is zero.
        isLocked = isPrimary && source.isSample == 0L
        title = source.words
        notes = source.notes
        typeId = source.cardTypeId
        if (listOf(1L, 2L, 3L, 4L).contains(typeId)) {
            targetWord = fieldsList.getOrNull(0) ?: ""
            // Index 1 is read as the sentence for types 1 and 4 but as the pronunciation for types
            // 2 and 3; the property that does not apply is set to an empty string rather than left
            // null.
            sentence = (if (typeId == 1L || typeId == 4L) fieldsList.getOrNull(1) else null) ?: ""
            pronunciation = (if (typeId == 2L || typeId == 3L) fieldsList.getOrNull(1) else null) ?: ""
            // Index 9 holds mnemonics for types 2 and 3, while for types 1 and 4 the same index
            // supplies the pipe-separated image list below.
            mnemonics = (if (typeId == 2L || typeId == 3L) fieldsList.getOrNull(9) else null) ?: ""

            // Each non-blank line is "<timestamp> <label>"
            val sections = (splitField(fieldsList, 8).getOrNull(1)?.lines() ?: emptyList())
                .filter { it.isNotBlank() }
                .map { line ->
                    val parts = line.split(" ")
                    val timestamp = parts.first()
                    val label = parts.drop(1).joinToString(" ")
                    // find matches anywhere in the token, so the parse can succeed even when the
                    // token has extra characters. For "1:02.5" the hour group cannot match, so
                    // minute is 1, second 2 and milli "5", giving 60 + 2 + 0.5 = 62.5 seconds.
                    val match = TIMESTAMP_PATTERN.find(timestamp)
                    val time = if (match != null) {
                        val hour = match.groups["hour"]?.value?.toIntOrNull() ?: 0
                        val minute = match.groups["minute"]?.value?.toIntOrNull() ?: 0
                        val second = match.groups["second"]?.value?.toIntOrNull() ?: 0
                        // Padding to three digits makes ".5" mean 500 ms rather than 5 ms.
                        val milli = match.groups["milli"]?.value?.padEnd(3, '0')?.toIntOrNull() ?: 0
                        hour * 3600 + minute * 60 + second + milli / 1000.0
                    } else {
                        // A token with no recognisable timestamp places its section at time zero
                        // instead of dropping the line.
                        0.0
                    }
                    Section(time, label)
                }

            // Word audio from index 7 comes first, then sentence audio from index 6; blank entries
            // are dropped in addition to the empty ones splitField already removes.
            audio = if (isWordEntry) {
                splitField(fieldsList, 7).filter { it.isNotBlank() }.map { Audio(it, "word") } +
                    splitField(fieldsList, 6).filter { it.isNotBlank() }.map { Audio(it, "sentence") }
            } else {
                emptyList()
            }
            // Index 8 is pipe-split into the video source (first piece) and the section text
            // (second piece); for non-word entries the video has an empty source and no sections.
            video = Video(
                (if (isWordEntry) splitField(fieldsList, 8).getOrNull(0) else null) ?: "",
                if (isWordEntry) sections else emptyList()
            )
            sentenceTranslation = fieldsList.getOrNull(2) ?: ""
            literalTranslation = fieldsList.getOrNull(11) ?: ""
            additionalTextOnFront = fieldsList.getOrNull(12) ?: ""
            definitions = fieldsList.getOrNull(3) ?: ""
            images = if (typeId == 1L || typeId == 4L) splitField(fieldsList, 9) else emptyList()

            val breakdownTitle = if (!isWordEntry) {
                ""
            } else if (lang == "ja") {
                "Kanji in this word"
            } else if (lang == "ko") {
                "Hanja originally used for this word"
            } else {
                "Hanzi in this word"
            }
            // Each line is either "<character>" or "<character>;<translation>;<readings>"
            val rows: List<CharacterRow> = if (!isWordEntry) {
                emptyList()
            } else if (!fieldsList.getOrNull(4).isNullOrEmpty()) {
                (fieldsList.getOrNull(4)?.split("\n") ?: emptyList()).map { line ->
                    val parts = line.split(";")
                    // A line with one part gives a character-only row and three parts give a full
                    // row with comma-split, trimmed readings, so "x;sun;a, b" yields readings
                    // ["a", "b"]. Any other part count still produces a row, an empty one, so the
                    // row count always equals the line count.
                    when (parts.size) {
                        1 -> CharacterRow(parts[0], "", emptyList())
                        3 -> CharacterRow(parts[0], parts[1], parts[2].split(",").map { it.trim() })
                        else -> CharacterRow("", "", emptyList())
                    }
                }
            } else {
                emptyList()
            }
            characterBreakdown = CharacterBreakdown(breakdownTitle, rows)
            exampleSentences = fieldsList.getOrNull(10) ?: ""
            extraInfo = fieldsList.getOrNull(5) ?: ""
        } else if (typeId == 5L) {
            character = fieldsList.getOrNull(0) ?: ""
            keyword = fieldsList.getOrNull(1) ?: ""
            svg = fieldsList.getOrNull(2) ?: ""
            meaning = fieldsList.getOrNull(3) ?: ""
            story = fieldsList.getOrNull(4) ?: ""
            fontImage = fieldsList.getOrNull(7) ?: ""
            extraInfo = fieldsList.getOrNull(8) ?: ""
            charImage = fieldsList.getOrNull(9) ?: ""
            components = fieldsList.getOrNull(10) ?: ""
            componentIn = fieldsList.getOrNull(11) ?: ""
            radicals = fieldsList.getOrNull(12) ?: ""
            appearsIn = fieldsList.getOrNull(13) ?: ""
            kunyomiOnyomi = fieldsList.getOrNull(14) ?: ""
            variants = fieldsList.getOrNull(15) ?: ""
            subtype = fieldsList.getOrNull(16) ?: ""
            variantOf = fieldsList.getOrNull(17) ?: ""
        }
    }

    companion object {

        // Matches timestamps of the form [[hour:]minute:]second[.milli]
        private val TIMESTAMP_PATTERN = Regex("(?:(?:(?<hour>\\d{1,2}):)?(?<minute>[0-6]?\\d):)?(?<second>[0-6]?\\d)(?:\\.(?<milli>\\d{1,3})?)?")

        /**
         * Empty pieces are removed before indexing, so for "|x" the result is ["x"] and
         * getOrNull(0) returns "x"; a missing index gives an empty list.
         */
        private fun splitField(fields: List<String>, index: Int): List<String> =
            fields.getOrNull(index)?.split('|')?.filter { it.isNotEmpty() } ?: emptyList()
    }

    @Serializable
    data class Section(private val time: Double, private val label: String)

    @Serializable
    data class Audio(private val input: String, private val type: String)

    @Serializable
    data class Video(private val src: String, private val sections: List<Section>)

    @Serializable
    data class CharacterRow(
        private val character: String,
        private val translation: String,
        private val readings: List<String>
    )

    @Serializable
    data class CharacterBreakdown(private val title: String, private val rows: List<CharacterRow>)
}
