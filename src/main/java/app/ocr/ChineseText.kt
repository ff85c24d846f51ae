/*
 * Joins ML Kit text blocks into one string of Chinese text. A line is kept only if one of its
 * elements holds a character in 0x4E00..0x9FFF and more than a tenth of its characters are such.
 * joinBlocks adds a newline wherever isLineBreakHorizontal reports a break between consecutive
 * kept lines, joinBlocksCompact just concatenates them, and both remove every '|'.
 */
package app.ocr

import com.google.mlkit.vision.text.Text

fun Char.isChineseChar(): Boolean {
    return isCjkCodePoint()
}

fun List<Text.TextBlock>.joinBlocks(): String {
    return joinBlocksWithLineBreaks()
}

fun List<Text.TextBlock>.joinBlocksCompact(): String {
    return joinBlocksSimple()
}

private fun Char.isCjkCodePoint(): Boolean {
    val code = code
    // Only the basic CJK Unified Ideographs block counts: '中' (0x4E2D) passes, while CJK
    // punctuation such as '。' (0x3002) does not.
    return code in 0x4E00..0x9FFF
}
private fun List<Text.TextBlock>.joinBlocksWithLineBreaks(): String {
    // Declared outside the block lambda, so lines are compared across block boundaries and only
    // the very first kept line gets no leading newline.
    var previousLine: Text.Line? = null
    return joinToString("") { block ->
        val filtered = block.lines.filter { line ->
                    line.elements.any {
                        it.text.any { it.isChineseChar() }
                    }
                }
        filtered
            .filter { line ->
                val percentage = line.text.count { it.isChineseChar() }.toDouble() / line.text.length
                if (percentage < 0.1) {
                    println("ChineseResultProcessor percentage: $percentage, confidence: ${line.confidence}, recognized language: ${line.recognizedLanguage}, line: ${line.text}")
                }
                percentage > 0.1
            }.
            joinToString("") { line ->
                val text = line.text.stripPipes()
                val isNewline = previousLine != null && isLineBreakHorizontal(line, previousLine!!)
                previousLine = line
                if (isNewline) "\n$text" else text
            }
    }
}

private fun List<Text.TextBlock>.joinBlocksSimple(): String {
    return joinToString("") { block ->
        block.lines.filter { line ->
            line.elements.any {
                it.text.any { it.isChineseChar() }
            }
        }.filter { line ->
            val percentage = line.text.count { it.isChineseChar() }.toDouble() / line.text.length
            if (percentage < 0.1) {
                println("ChineseResultProcessor percentage: $percentage, confidence: ${line.confidence}, recognized language: ${line.recognizedLanguage}, line: ${line.text}")
            }
            percentage > 0.1
        }.joinToString("") { line ->
            line.text.stripPipes()
        }
    }
}

private fun String.stripPipes(): String {
    return replace("|", "")
}
