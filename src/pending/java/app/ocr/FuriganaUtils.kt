package app.ocr

import fe.a_2.b_2
import fe.a_2.e_2
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

fun isFuriganaBlock(
    block: e_2,
    allBlocks: List<e_2>
): Boolean {
    for (otherBlock in allBlocks) {
        // Only single-line blocks can be furigana. The size check runs before the pair test, and
        // the block is never paired with itself.
        if (block != otherBlock && block.d().size == 1 && isFuriganaBlockPair(block, otherBlock)) {
            return true
        }
    }
    return false
}

fun isFuriganaLine(
    line: b_2,
    allLines: List<b_2>
): Boolean {
    for (otherLine in allLines) {
        // A line counts as furigana if it pairs with any other line.
        if (line != otherLine && isFuriganaLinePair(line, otherLine)) {
            println("IS FURIGANA: ${line.g()} to ${otherLine.g()}")
            return true
        }
    }
    return false
}

private fun isFuriganaBlockPair(
    block: e_2,
    otherBlock: e_2
): Boolean {
    val blockText = block.e()
    val blockBoundingBox = block.a()
    val blockHeight = blockBoundingBox?.height() ?: 0
    // Height and center come from the other block's first line, but the gap below uses the other
    // block's own top.
    val otherBlockBoundingBox = otherBlock.d()[0].a()
    val otherBlockHeight = otherBlockBoundingBox?.height() ?: 0
    val isSmallerText = true && blockHeight < (otherBlockHeight * 0.8) // threshold for furigana
    // Elvis binds tighter than <, so this compares the two centers; the block's center y must be
    // the smaller one.
    val isBlockCenter = blockBoundingBox?.centerY() ?: 0 < (otherBlockBoundingBox?.centerY() ?: 0)
    // Example: a block 10 high allows a gap under 17 between its bottom and the other block's top.
    val isDistanceClose = abs((blockBoundingBox?.bottom ?: 0) - (otherBlock.a()?.top?: 0)) < (blockHeight * 1.7)// max distance between furigana and main text

    val isOnlyFurigana = true
            && isKana(blockText)

    return true
            && isSmallerText
            && isBlockCenter
            && isDistanceClose
            && isOnlyFurigana
}

private fun isFuriganaLinePair(
    currentLine: b_2,
    otherLine: b_2
): Boolean {
    val blockText = currentLine.g()
    val otherBlockText = otherLine.g()
    val blockBoundingBox = currentLine.a()
    val blockWidth = blockBoundingBox?.width() ?: 0
    val otherBlockBoundingBox = otherLine.a()
    val otherBlockWidth = otherBlockBoundingBox?.width() ?: 0
    // Example: a main column 40 wide allows furigana narrower than 24.
    val isBlockWidthSignificantlySmaller = true && blockWidth < (otherBlockWidth * 0.6) // threshold for furigana
    // In vertical text, furigana sits to the right, so its center x must be greater.
    val isBlockRight = blockBoundingBox?.centerX() ?: 0 > (otherBlockBoundingBox?.centerX() ?: 0)
    // Example: a width of 20 allows a gap under 32 between this left edge and the other's right
    // edge. Because of abs, overlap within that range also passes.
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
 * Empty text passes, since all() is true when there are no characters.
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
                qm.a_2.c(char)
    }
}

/**
 * previousChunk carries across blocks, so a block's first line is compared with the previous
 * block's last line. The newline goes in front of the line, after any separator.
 */
fun List<e_2>.joinBlockTexts(separator: String = ""): String {
    var previousChunk: b_2? = null

    return this.joinToString(separator) { block ->
        println("JapaneseResultProcessor Block: ${block.e()}")
        block.d().joinToString(separator) { line ->
            val lineText = line.g().replaceBarsWithIdeographs()
            val prev = previousChunk
            // The first line never breaks.
            val shouldLineBreak = prev != null && isLineBreakHorizontal(line, prev)
            previousChunk = line
            if (shouldLineBreak) "\n$lineText" else lineText
        }
    }
}

fun List<b_2>.joinLines(separator: String = ""): String {
    var previousChunk: b_2? = null

    return this.joinToString(separator) { line ->
        val lineText = line.g().replaceBarsWithIdeographs()
        val prev = previousChunk
        val shouldLineBreak = prev != null && isLineBreakVertical(line, prev)
        previousChunk = line
        if (shouldLineBreak) "\n$lineText" else lineText
    }
}

private fun String.replaceBarsWithIdeographs(): String {
    // Every ASCII bar is replaced, including ones that really are bars.
    return this.replace("|", "一") // ONE char
}

/**
 * Checks run in order: the line starts right of the previous right edge, then a height mismatch,
 * then a large gap below. A null box counts as all zeros.
 */
fun isLineBreakHorizontal(
    line: b_2,
    previousLine: b_2
): Boolean {

    println("JapaneseResultProcessor line: ${line.g()}, previousLine: ${previousLine.g()}")

    val lineBoundingBox = line.a()
    val previousLineBoundingBox = previousLine.a()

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
        // Example: heights 20 and 27 give 7 vs floor(8.1)=8, so no break; heights 20 and 30 give
        // 10 vs 9, so break.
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

    // Only a gap below counts; a line above or overlapping never breaks here.
    if(isBelow){
        val distanceTolerance = 1.2
        val distanceBetweenLines = (lineBoundingBox?.top?: 0) - (previousLineBoundingBox?.bottom?: 0)
        val heightestLine = max(lineBoundingBox?.height()?: 0, previousLineBoundingBox?.height()?: 0)
        // Example: a tallest line of 20 breaks on a gap over 24.
        val isDistanceTooHigh = distanceBetweenLines > (heightestLine * distanceTolerance)

        if(isDistanceTooHigh){
            println("JapaneseResultProcessor BREAKING LINE, distance are high distanceBetweenLines=$distanceBetweenLines, tolerance=$distanceTolerance, heightestLine=${heightestLine}")
            return true
        }
    }

    println("JapaneseResultProcessor not breaking line")
    return false
}

fun isLineBreakVertical(
    line: b_2,
    previousLine: b_2
): Boolean {

    println("JapaneseResultProcessor shouldLineBreakVertical line: ${line.g()}, previousLine: ${previousLine.g()}")

    // Both lines must have a box; a null box throws.
    val lineBoundingBox = line.a()!!
    val previousLineBoundingBox = previousLine.a()!!

    val diff = abs(lineBoundingBox.width() - previousLineBoundingBox.width())
    val max = max(lineBoundingBox.width(), previousLineBoundingBox.width())
    val diffTolerance = 0.4
    // Example: widths 30 and 20 give 10 vs 12, so no break; widths 30 and 15 give 15 vs 12, so
    // break.
    val fontsAreDifferent = diff > floor(max * diffTolerance)
    if(fontsAreDifferent){
        println("JapaneseResultProcessor BREAKING LINE, fonts are different diff=$diff, max=$max, tolerance=$diffTolerance")
        return true
    }

    // Lines come right to left, so a new column lies left of the previous one.
    val isOnTheRight = previousLineBoundingBox.left > lineBoundingBox.right

    val distanceBetweenLines = previousLineBoundingBox.left - lineBoundingBox.right
    val heightestLine = max(lineBoundingBox.width(), previousLineBoundingBox.width())
    val distanceTolerance = 1.3
    // Example: a widest column of 30 breaks only on a gap over 39.
    val isDistanceTooHigh = distanceBetweenLines > (heightestLine * distanceTolerance)

    if(isOnTheRight && isDistanceTooHigh){
        println("JapaneseResultProcessor BREAKING LINE, distance are high distanceBetweenLines=$distanceBetweenLines, tolerance=$distanceTolerance, heightestLine=${max}")
        return true
    }

    println("JapaneseResultProcessor NOT breaking line\n" +
            "fonts are similar  diff=$diff, max=$max, tolerance=$diffTolerance\n" +
            "distance are not too high distanceBetweenLines=${lineBoundingBox.left - previousLineBoundingBox.right}, tolerance=$distanceTolerance, heightestLine=\$")
    return false
}
