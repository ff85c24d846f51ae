/*
 * Checks that parseBoldTags strips <b> tags and bolds the enclosed text, including text after an
 * unclosed tag.
 */
package app.web.script

import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Test

class BoldTagParserTest {
    @Test
    fun boldsTheTextBetweenTagsAndTheRestOfAnUnclosedTag() {
        val text = "x<b>y</b>z<b>w".parseBoldTags()
        assertEquals("xyzw", text.text)
        val bold = text.spanStyles.filter { it.item.fontWeight == FontWeight.Bold }.map { it.start to it.end }
        assertEquals(listOf(1 to 2, 3 to 4), bold)
    }
}
