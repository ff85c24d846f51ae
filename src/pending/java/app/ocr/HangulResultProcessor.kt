package app.ocr

import fe.a_2
import fe.a_2.e_2

class HangulResultProcessor() : ResultProcessor {

    override suspend fun process(result: a_2): Any? {
        val blocks = result.b()
        val finalBlocks = mutableListOf<e_2>()

        blocks@ for (block in blocks) {
            if (block.d().isEmpty()) {
                continue
            }

            for (line in block.d()) {
                if (line.f().isEmpty()) {
                    continue
                }

                for(element in line.f()) {
                    val s = element.d()
                    // This is the Hangul syllables block, so jamo alone do not count. Only each
                    // element's first code point is tested.
                    val hangulArea = 0xAC00 until 0xD7B0
                    if(hangulArea.contains(s.codePointAt(0))){
                        finalBlocks.add(block)
                        // Moves on at the first match, so each block is added once.
                        continue@blocks
                    }
                }
            }
        }

        return finalBlocks.joinBlockTexts()
    }
}
