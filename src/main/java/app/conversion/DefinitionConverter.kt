package app.conversion

import app.request.Definition
import core.katakanaToHiragana
import quatalio.QuataLioEntry

/** A user's definition as a user-dictionary entry, stored the way installed entries are (reading in hiragana). */
class DefinitionConverter {
    fun convert(definition: Definition) = QuataLioEntry(
        quataLioId = "",
        term = definition.term.trim(),
        reading = katakanaToHiragana(definition.reading.trim()),
        definition = definition.definition.trim(),
    )
}
