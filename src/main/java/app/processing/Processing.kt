package app.processing

import quatalio.QuataLioEntry

/** Checks a converted entry before it is taken: it needs a term and a definition. */
fun process(entry: QuataLioEntry): QuataLioEntry {
    require(entry.term.isNotBlank()) { "A definition needs a term" }
    require(!entry.definition.isNullOrBlank()) { "A definition for ${entry.term} needs a text" }
    return entry
}
