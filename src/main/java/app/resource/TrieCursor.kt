package app.resource

import app.io.InputSource

/** Hands out the tokenizer's dictionary files by name. */
interface TrieCursor {
    fun open(resourceName: String): InputSource
}
