/*
 * Checks that the processor picked for each language turns recognised text blocks into one final
 * string. Each test writes its blocks as text lines, parses them into a recognition result and
 * compares the processed output with the expected text.
 */
package app.ocr

import android.app.Application
import com.google.mlkit.vision.text.ImageTextRecognizer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The language processors on recognised blocks: "<block> <left> <top> <right> <bottom> <angle> <text>" a line. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResultProcessorsTest {
    /**
     * trimIndent strips the common indentation of the triple-quoted block, so each line starts
     * with its block number; runBlocking makes the test wait for process inside a coroutine.
     */
    private fun process(language: String, lines: String) = runBlocking {
        resultProcessorFor(language).process(ImageTextRecognizer.parse(lines.trimIndent()))
    }

    /**
     * Angle 90 marks vertical text. Block 2 (x 200 to 240) comes out before block 1 (x 150 to
     * 190), so the columns read from the larger x. The narrow block 3 (14 wide, 110 tall) leaves
     * no trace in the output.
     */
    @Test
    fun japaneseVerticalReadsColumnsRightToLeftWithoutFurigana() = assertEquals("日本語を勉強する", process("ja", """
        1 150 10 190 310 90 勉強する
        2 200 10 240 310 90 日本語を
        3 242 10 256 120 90 にほんご
    """))

    /**
     * The Latin-only block 2 is dropped, and the two Hangul blocks are joined by a line break.
     */
    @Test
    fun koreanKeepsOnlyHangulBlocks() = assertEquals("안녕하세요 세계\n반갑습니다", process("ko", """
        1 10 10 200 40 0 안녕하세요 세계
        2 10 50 200 80 0 Hello world
        3 10 100 200 130 0 반갑습니다
    """))

    /**
     * Both lines of block 1 and the line of block 2 are joined with single spaces, with no line
     * break between the blocks.
     */
    @Test
    fun spaceJoinJoinsLatinLines() = assertEquals("The quick brown fox jumps over the dog", process("en", """
        1 10 10 300 40 0 The quick brown
        1 10 45 200 75 0 fox jumps
        2 10 80 250 110 0 over the dog
    """))

    /**
     * The Latin block is dropped, and the two CJK blocks are joined with no separator at all.
     */
    @Test
    fun chineseDropsLinesWithoutCjk() = assertEquals("你好世界我爱学习", process("zh", """
        1 10 10 200 40 0 你好世界
        2 10 80 200 110 0 Hello world
        3 10 45 200 75 0 我爱学习
    """))
}
