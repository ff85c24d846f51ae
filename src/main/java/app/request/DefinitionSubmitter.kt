/*
 * Submits a definition by converting it with DefinitionConverter and passing the converted value
 * to process.
 */
package app.request

import app.conversion.DefinitionConverter
import app.processing.process

class DefinitionSubmitter {
    private val converter = DefinitionConverter()

    fun submit(definition: Definition, folderPathValue: Any?) {
        definition
            .let { converter.convert(it) }
            .let { process(it) }
    }
}
