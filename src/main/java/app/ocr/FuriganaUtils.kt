/*
 * Decides which OCR blocks or lines are furigana, the small kana printed beside main text, and
 * turns recognized lines into text with line breaks. For horizontal text, isFuriganaBlock tests a
 * one-line block against every other block: it must be smaller, above and close. For vertical
 * text, isFuriganaLine tests a line: it must be narrower, to the right and close. Both also
 * require the candidate's text to be all kana. The join extensions walk lines in list order,
 * remember the previous line across block boundaries, and ask isLineBreakHorizontal or
 * isLineBreakVertical whether to start a new line first.
 */
package app.ocr

import com.google.mlkit.vision.text.Text
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * A block counts as furigana only if it has a single line and at least one other block forms a
 * matching pair with it; the inequality check skips the block itself.
 */
fun isFuriganaBlock(
    block: Text.TextBlock,
    allBlocks: List<Text.TextBlock>
): Boolean {
    for (otherBlock in allBlocks) {
        if (block != otherBlock && block.lines.size == 1 && isFuriganaBlockPair(block, otherBlock)) {
            return true
        }
    }
    return false
}

/**
 * Returns at the first other line that pairs with this one; allLines may contain line itself,
 * which the inequality check skips.
 */
fun isFuriganaLine(
    line: Text.Line,
    allLines: List<Text.Line>
): Boolean {
    for (otherLine in allLines) {
        if (line != otherLine && isFuriganaLinePair(line, otherLine)) {
            println("IS FURIGANA: ${line.text} to ${otherLine.text}")
            return true
        }
    }
    return false
}

private fun isFuriganaBlockPair(
    block: Text.TextBlock,
    otherBlock: Text.TextBlock
): Boolean {
    val blockText = block.text
    val blockBoundingBox = block.boundingBox
    val blockHeight = blockBoundingBox?.height() ?: 0
    // Height comes from the other block's first line, not the whole block, so a multi-line main
    // block is compared by line height; otherBlock needs at least one line.
    val otherBlockBoundingBox = otherBlock.lines[0].boundingBox
    val otherBlockHeight = otherBlockBoundingBox?.height() ?: 0
    val isSmallerText = true && blockHeight < (otherBlockHeight * 0.8) // threshold for furigana
    // Smaller Y is higher on the image, so this holds when the candidate's center sits above the
    // main text's center.
    val isBlockCenter = blockBoundingBox?.centerY() ?: 0 < (otherBlockBoundingBox?.centerY() ?: 0)
    // Gap from the candidate's bottom to the other block's top; a bottom of 100, a top of 120 and
    // height 20 give 20 < 34, close.
    val isDistanceClose = abs((blockBoundingBox?.bottom ?: 0) - (otherBlock.boundingBox?.top?: 0)) < (blockHeight * 1.7)// max distance between furigana and main text

    val isOnlyFurigana = true
            && isKana(blockText)

    return true
            && isSmallerText
            && isBlockCenter
            && isDistanceClose
            && isOnlyFurigana
}

private fun isFuriganaLinePair(
    currentLine: Text.Line,
    otherLine: Text.Line
): Boolean {
    val blockText = currentLine.text
    val otherBlockText = otherLine.text
    val blockBoundingBox = currentLine.boundingBox
    val blockWidth = blockBoundingBox?.width() ?: 0
    val otherBlockBoundingBox = otherLine.boundingBox
    val otherBlockWidth = otherBlockBoundingBox?.width() ?: 0
    val isBlockWidthSignificantlySmaller = true && blockWidth < (otherBlockWidth * 0.6) // threshold for furigana
    // In vertical text furigana sits right of its column, so the candidate's center X must exceed
    // the other's.
    val isBlockRight = blockBoundingBox?.centerX() ?: 0 > (otherBlockBoundingBox?.centerX() ?: 0)
    // Gap from the candidate's left edge to the other line's right edge; left 205, right 200 and
    // width 12 give 5 < 19.2.
    val isDistanceClose = abs((blockBoundingBox?.left?: 0) - (otherBlockBoundingBox?.right?: 0)) < (blockWidth * 1.6)// max distance between furigana and main text

    val isOnlyFurigana = true
           && isKana(blockText)

    val result = true
            && isBlockWidthSignificantlySmaller
            && isBlockRight
            && isDistanceClose
            && isOnlyFurigana

    if(result){
        println(
            "JapaneseResultProcessor blockText=$blockText isConsideredFurigana to otherText=$otherBlockText ----\n"+
                "| JapaneseResultProcessor isBlockWidthSignificantlySmaller=$isBlockWidthSignificantlySmaller, blockWidth=$blockWidth, otherWidth=$otherBlockWidth\n"+
                "| JapaneseResultProcessor isBlockRight=$isBlockRight, blockBoundingBox?.centerX()=${blockBoundingBox?.centerX()}, otherBoundingBox?.centerX()=${otherBlockBoundingBox?.centerX()}\n"+
                "| JapaneseResultProcessor isDistanceClose=$isDistanceClose, distanceBetweenBlocks=${abs((blockBoundingBox?.left?: 0) - (otherBlockBoundingBox?.right?: 0))}, blockWidth=$blockWidth, blockLeftPosition=${blockBoundingBox?.left?: 0}, otherRightPosition=${otherBlockBoundingBox?.right?: 0}\n"+
                "| JapaneseResultProcessor isOnlyFurigana: $isOnlyFurigana"
        )
    }

    return result
}

/**
 * Every character must be hiragana, katakana, one of the listed punctuation marks or whitespace; a
 * single kanji or Latin letter rejects the text.
 */
private fun isKana(text: String): Boolean {
    return text.all { char ->
        char.code in 0x3040..0x309F || // Hiragana
                char.code in 0x30A0..0x30FF || // Katakana
                char == '、' || // Japanese comma
                char == '。' || // Japanese period
                char == '\uFF65' || // halfwidth katakana middle dot
                char == '・' || // katakana middle dot
                char == '.' || // regular dot
                char.isWhitespace()
    }
}

fun List<Text.TextBlock>.joinBlockTexts(separator: String = ""): String {
    // Shared across blocks, so a block's first line is compared with the previous block's last
    // line.
    var previousChunk: Text.Line? = null

    return this.joinToString(separator) { block ->
        println("JapaneseResultProcessor Block: ${block.text}")
        // The separator goes between lines as well as between blocks; a break adds a newline in
        // front of the line's text.
        block.lines.joinToString(separator) { line ->
            val lineText = line.text.replaceBarsWithIdeographs()
            val prev = previousChunk
            val shouldLineBreak = prev != null && isLineBreakHorizontal(line, prev)
            previousChunk = line
            if (shouldLineBreak) "\n$lineText" else lineText
        }
    }
}

fun List<Text.Line>.joinLines(separator: String = ""): String {
    // Breaks depend on list order; JapaneseResultProcessor sorts lines right to left before
    // calling this.
    var previousChunk: Text.Line? = null

    return this.joinToString(separator) { line ->
        val lineText = line.text.replaceBarsWithIdeographs()
        val prev = previousChunk
        val shouldLineBreak = prev != null && isLineBreakVertical(line, prev)
        previousChunk = line
        if (shouldLineBreak) "\n$lineText" else lineText
    }
}

private fun String.replaceBarsWithIdeographs(): String {
    return this.replace("|", "一") // ONE char
}

/**
 * Checks run in order and the first that fires breaks: the line starts right of the previous one,
 * their heights differ too much, or it sits below with a wide gap.
 */
fun isLineBreakHorizontal(
    line: Text.Line,
    previousLine: Text.Line
): Boolean {

    println("JapaneseResultProcessor line: ${line.text}, previousLine: ${previousLine.text}")

    val lineBoundingBox = line.boundingBox
    val previousLineBoundingBox = previousLine.boundingBox

    val lineHorizontalPosition = lineBoundingBox?.left ?: 0
    val isOnTheSide = lineHorizontalPosition > (previousLineBoundingBox?.right ?: 0)

    if(isOnTheSide){
        println("JapaneseResultProcessor BREAKING LINE, line is on the right")
        return true
    }

    if(lineBoundingBox != null && previousLineBoundingBox != null){
        val diff = abs(lineBoundingBox.height() - previousLineBoundingBox.height())
        val max = max(lineBoundingBox.height(), previousLineBoundingBox.height())
        val diffTolerance = 0.3
        // Example: heights 20 and 28 give diff 8, not above floor(8.4) = 8, so no break; heights
        // 20 and 30 give 10 > 9, a break.
        val fontsAreDifferent = diff > floor(max * diffTolerance)
        if(fontsAreDifferent){
            println("JapaneseResultProcessor BREAKING LINE, fonts are different diff=$diff, max=$max, tolerance=$diffTolerance")
            return true
        } else {
            println("JapaneseResultProcessor not breaking line, diff=$diff, max=$max, tolerance=$diffTolerance")
        }
    }

    val verticalPosition = lineBoundingBox?.top ?: 0
    val isBelow = verticalPosition > (previousLineBoundingBox?.bottom?: 0)

    if(isBelow){
        val distanceTolerance = 1.2
        val distanceBetweenLines = (lineBoundingBox?.top?: 0) - (previousLineBoundingBox?.bottom?: 0)
        val heightestLine = max(lineBoundingBox?.height()?: 0, previousLineBoundingBox?.height()?: 0)
        val isDistanceTooHigh = distanceBetweenLines > (heightestLine * distanceTolerance)

        if(isDistanceTooHigh){
            println("JapaneseResultProcessor BREAKING LINE, distance are high distanceBetweenLines=$distanceBetweenLines, tolerance=$distanceTolerance, heightestLine=${heightestLine}")
            return true
        }
    }

    println("JapaneseResultProcessor not breaking line")
    return false
}

/**
 * Vertical columns read right to left, so previousLine is expected right of line; both lines must
 * have a bounding box or the !! throws.
 */
fun isLineBreakVertical(
    line: Text.Line,
    previousLine: Text.Line
): Boolean {

    println("JapaneseResultProcessor shouldLineBreakVertical line: ${line.text}, previousLine: ${previousLine.text}")

    val lineBoundingBox = line.boundingBox!!
    val previousLineBoundingBox = previousLine.boundingBox!!

    val diff = abs(lineBoundingBox.width() - previousLineBoundingBox.width())
    val max = max(lineBoundingBox.width(), previousLineBoundingBox.width())
    val diffTolerance = 0.4
    // Width stands in for font size: widths 30 and 20 give 10, not above 12, so no break; 30 and
    // 15 give 15 > 12, a break.
    val fontsAreDifferent = diff > floor(max * diffTolerance)
    if(fontsAreDifferent){
        println("JapaneseResultProcessor BREAKING LINE, fonts are different diff=$diff, max=$max, tolerance=$diffTolerance")
        return true
    }

    val isOnTheRight = previousLineBoundingBox.left > lineBoundingBox.right

    val distanceBetweenLines = previousLineBoundingBox.left - lineBoundingBox.right
    val heightestLine = max(lineBoundingBox.width(), previousLineBoundingBox.width())
    val distanceTolerance = 1.3
    val isDistanceTooHigh = distanceBetweenLines > (heightestLine * distanceTolerance)

    // Breaks only when the previous column lies right of this one and the gap exceeds 1.3 times
    // the wider width, e.g. 300 − 250 = 50 > 39 for width 30.
    if(isOnTheRight && isDistanceTooHigh){
        println("JapaneseResultProcessor BREAKING LINE, distance are high distanceBetweenLines=$distanceBetweenLines, tolerance=$distanceTolerance, heightestLine=${max}")
        return true
    }

    println("JapaneseResultProcessor NOT breaking line\n" +
            "fonts are similar  diff=$diff, max=$max, tolerance=$diffTolerance\n" +
            "distance are not too high distanceBetweenLines=${lineBoundingBox.left - previousLineBoundingBox.right}, tolerance=$distanceTolerance, heightestLine=\$")
    return false
}
