/*
 * Selects the blocks holding Chinese characters from an ML Kit result and picks a reading order.
 * When every line's angle lies strictly between 80 and 100 degrees, blocks run right to left and
 * are joined compactly; otherwise recognizer order is kept with line breaks.
 */
package app.ocr

import com.google.mlkit.vision.text.Text

class OcrProcessor : ResultProcessor {
    override suspend fun process(result: Text): String {
        println("Chinese processing text: ${result.text}")
        val blocks = result.textBlocks
        // Text counts as vertical when every line is rotated by roughly 90 degrees
        val isVertical = blocks.all { block ->
            block.lines.all { line ->
                line.angle > 80f && line.angle < 100f
            }
        }
        val chineseBlocks = blocks.filter { block ->
            block.lines.any { line ->
                line.elements.any { element ->
                    element.text.any { it.isChineseChar() }
                }
            }
        }
        return if (isVertical) {
            // A descending left edge reads the columns right to left, and blocks without a
            // bounding box sort last.
            chineseBlocks.sortedByDescending {
                it.boundingBox?.left
            }.joinBlocksCompact()
        } else {
            chineseBlocks.joinBlocks()
        }
    }
}
