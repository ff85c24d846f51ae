package app.ocr

import fe.a_2

class SpaceJoinResultProcessor() : ResultProcessor {
    /**
     * A space goes between blocks and between lines; a broken line gets the space followed by a
     * newline.
     */
    override suspend fun process(result: a_2): Any? = result.b().joinBlockTexts(separator = " ")
}
