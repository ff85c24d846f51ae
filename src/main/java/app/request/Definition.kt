package app.request

/** A definition a user writes for a dictionary word. */
data class Definition(
    val term: String,
    val reading: String = "",
    val definition: String,
)
