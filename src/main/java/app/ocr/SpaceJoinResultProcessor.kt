/*
 * Joins all blocks' lines with single spaces, still inserting horizontal line breaks.
 */
package app.ocr

import com.google.mlkit.vision.text.Text

class SpaceJoinResultProcessor() : ResultProcessor {
    override suspend fun process(result: Text): Any? = result.textBlocks.joinBlockTexts(separator = " ")
}
