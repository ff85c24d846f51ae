/*
 * Opens one KoreanParser per test and checks its sentence tokens, character offsets, lemmas,
 * morpheme breakdown, clause string and bare segmenter output. A Koin module provides the
 * Robolectric application as Context before open runs, and Koin is stopped after each test.
 */
package app.parser

import android.app.Application
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** KoreanParser over the bundled model files (assets models_light/ and user_data/), as ParsingMgr calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KoreanParserTest {
    private val parser = KoreanParser()

    @Before
    fun open() = runBlocking {
        // The Context binding has to exist before parser.open runs on the next line.
        startKoin { modules(module { single<Context> { RuntimeEnvironment.getApplication() } }) }
        parser.open()
    }

    @After
    fun close() {
        stopKoin()
    }

    @Test
    fun parsesSentenceToTokensAndAnnotatedString() = runBlocking {
        // parseLemmas takes a list of sentences and returns one token list for each; [0] is the
        // only sentence here.
        val tokens = parser.parseLemmas(listOf("나는 밥을 먹었다"))[0]
        assertEquals(listOf("나", "는", " ", "밥", "을", " ", "먹었다"), tokens.map { it.surface })
        // Each Hangul syllable and each space is one character, so the starts run 0 to 6 and 먹었다
        // begins at 6.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6), tokens.map { it.start })
        // The conjugated surface maps to its dictionary form 먹다 with the coarse tag v.
        assertEquals(listOf("먹다" to "v"), tokens.last().terms.map { it.term to it.pos })
        // construction keeps the morphemes with their fine tags: stem VV, then the endings EP and
        // EF.
        assertEquals(listOf("먹다/VV", "었/EP", "다/EF"), tokens.last().construction.map { "${it.term}/${it.pos}" })

        // The backslash keeps Kotlin from reading $ as a string template. Spaces pass through with
        // no brackets.
        assertEquals(listOf("나[\$:np]는[\$:p] 밥[\$:nng]을[\$:p] 먹었다[먹다:v::\$:]"), parser.parseClauses(listOf(tokens)))

        val tagged = parser.parseLemmas(listOf("<b>나는</b> 밥을 먹었다"))[0]
        // Markup tags become tokens of their own around the words.
        assertEquals(listOf("<b>", "나", "는", "</b>", " ", "밥", "을", " ", "먹었다"), tagged.map { it.surface })
        // Offsets count tag characters as well: <b> has 3, so 나 starts at 3; </b> starts at 5 and
        // ends at 9, where the space begins.
        assertEquals(listOf(0, 3, 4, 5, 9, 10, 11, 12, 13), tagged.map { it.start })
    }

    @Test
    fun letterRunIsFlushedWhereDigitsBegin() {
        // The segmenter's run rule: "AB1" is one foreign-word run AB, then the number 1.
        val segments = parser.komoran.segmentFirst("AB1").tokenList()
        // Each segment prints as surface/tag(begin,end), so AB spans 0 to 2 and the digit spans 2
        // to 3.
        assertEquals(listOf("AB/SL(0,2)", "1/SN(2,3)"), segments.map { it.toString() })
    }
}
