/*
 * Picks a reading direction from line angles, drops furigana and returns the remaining text as one
 * string. If any line's angle lies outside 80 to 100 degrees, the text is treated as horizontal:
 * blocks are filtered, furigana blocks removed, and the rest joined with joinBlockTexts. Otherwise
 * all lines are flattened, ordered right to left, stripped of furigana lines and joined with
 * joinLines.
 */
package app.ocr

import com.google.mlkit.vision.text.Text

class JapaneseResultProcessor() : ResultProcessor{

    override suspend fun process(result: Text): Any? {

        val blocks = result.textBlocks
        println(
            "JapaneseResultProcessor ----------------------------------------------------------------------"
        )
        // a single line whose value lies outside 80..100 means horizontal text
        for (block in blocks) {
            if(block.lines.isEmpty()){
                continue
            }
            for (line in block.lines) {
                // The first such line picks the horizontal path and returns from inside the loop;
                // the outer loops only detect it.
                if(!(line.angle > 80.0f && line.angle < 100.0f)){
                    println(
                        "JapaneseResultProcessor HORIZONTAL ------"
                    )
                    val finalBlocks = mutableListOf<Text.TextBlock>()
                    val furiganaBlockContainers = mutableListOf<Text.TextBlock>()
                    for(block2 in blocks){
                        var breakLines = false
                        for(line in block2.lines){
                            // Unlike the test above, this range is inclusive: a block with any
                            // line from 80 to 100 degrees is left out entirely.
                            if(!(line.angle < 80.0f) && !(line.angle > 100.0f)) {
                                breakLines = true
                                break
                            }
                        }
                        if(breakLines){continue}
                        furiganaBlockContainers.add(block2)
                    }
                    for(block2  in furiganaBlockContainers){
                        val isFurigana = isFuriganaBlock(block2, furiganaBlockContainers)
                        if(isFurigana) {
                            continue
                        }
                        finalBlocks.add(block2)
                    }

                    return finalBlocks.joinBlockTexts()
                }
            }
        }

        println(
            "JapaneseResultProcessor VERTICAL ------"
        )

        val finalLines = mutableListOf<Text.Line>()
        // Rightmost line first, matching the right-to-left column order isLineBreakVertical
        // expects.
        val allLines = blocks.flatMap { it.lines.toList() }.sortedWith(LeftEdgeComparator())

        allLines.forEach { line ->
            val isFurigana = isFuriganaLine(line, allLines)
            if (isFurigana) {
                println(
                    "JapaneseResultProcessor Furigana block: ${line.text}"
                )
                return@forEach
            }

            finalLines.add(line)
        }

        val finalText = finalLines.joinLines()
        println("Final VERTICAL text without Furigana: $finalText")

        return finalText
    }
}
