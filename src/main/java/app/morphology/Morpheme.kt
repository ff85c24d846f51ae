package app.morphology

/**
 * One token of the Japanese tokenizer. [detail] and [readings] are the dictionary's feature
 * strings (the forms JapaneseParser splits on ◴ and ◲); an unknown word has them empty.
 */
data class Morpheme(
    val surface: String,
    val pos: String,
    val conjugationForm: String,
    val isKnown: Boolean,
    val detail: String,
    val readings: String,
)
