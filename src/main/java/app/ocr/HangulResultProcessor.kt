/*
 * Keeps only blocks in which some element starts with a Hangul syllable code point, then joins
 * their lines with no separator.
 */
package app.ocr

import com.google.mlkit.vision.text.Text

class HangulResultProcessor() : ResultProcessor {

    override suspend fun process(result: Text): Any? {
        val blocks = result.textBlocks
        val finalBlocks = mutableListOf<Text.TextBlock>()

        blocks@ for (block in blocks) {
            if (block.lines.isEmpty()) {
                continue
            }

            for (line in block.lines) {
                if (line.elements.isEmpty()) {
                    continue
                }

                for(element in line.elements) {
                    val s = element.text
                    val hangulArea = 0xAC00 until 0xD7B0
                    // Only the element's first code point is tested; a match adds the block once
                    // and jumps to the next block.
                    if(hangulArea.contains(s.codePointAt(0))){
                        finalBlocks.add(block)
                        continue@blocks
                    }
                }
            }
        }

        return finalBlocks.joinBlockTexts()
    }
}
