/*
 * Opens each DatabaseParser subclass through the helper with, which opens the parser, runs the
 * checks and closes it even when an assertion throws. Koin is started with the Robolectric
 * application before each test and stopped after it. The checks cover token surfaces, start
 * offsets, lemma and part-of-speech terms, and the strings that parseWords and parseClauses build.
 */
package app.parser

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Each parser opened and called as ParsingMgr does, on a sentence of the bundled databases. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParsersTest {
    @Before
    fun koin() {
        startKoin { androidContext(RuntimeEnvironment.getApplication()) }
    }

    @After
    fun stop() {
        stopKoin()
    }

    /**
     * This helper hides Kotlin's standard with inside this class. P keeps the concrete parser
     * type, so the action can call that type's own members.
     */
    private fun <P : DatabaseParser, T> with(parser: P, action: suspend (P) -> T): T = runBlocking {
        parser.open()
        try {
            action(parser)
        } finally {
            // Closed in finally, so a failed assertion still closes the parser before the next
            // test opens another.
            parser.close()
        }
    }

    @Test
    fun japaneseTokensWithConjugationAndReadings() = with(JapaneseParser()) { p ->
        val tokens = p.parseLemmas(listOf("私は寿司を食べました。"))[0]
        assertEquals(listOf("私", "は", "寿司", "を", "食べました", "。"), tokens.map { it.surface })
        // 寿司 is two characters, so を starts at 4; 食べました is five, so 。 starts at 10.
        assertEquals(listOf(0, 1, 2, 4, 5, 10), tokens.map { it.start })
        // The conjugated token carries its dictionary form 食べる as its first term.
        assertEquals("食べる" to "動詞", tokens[4].terms[0].let { it.term to it.pos })
        // parseWords takes raw text. Only the kanji get a bracketed reading, so in 食べました the
        // okurigana stay outside, and the full stop sits in braces.
        assertEquals(listOf("私[わたし;0] は 寿司[すし;2] を 食[た;2]べました{。}"), p.parseWords(listOf("私は寿司を食べました。")))
    }

    @Test
    fun chineseLongestMatchWithReadingsAndVariants() = with(ChineseParser()) { p ->
        val tokens = p.parseLemmas(listOf("我喜欢学习中文。"))[0]
        // Longest match keeps 喜欢, 学习 and 中文 whole, not as single characters.
        assertEquals(listOf("我", "喜欢", "学习", "中文", "。"), tokens.map { it.surface })
        // Starts advance by each token's length: 1 for 我, then 2 for each two-character word.
        assertEquals(listOf(0, 1, 3, 5, 7), tokens.map { it.start })
        assertEquals(listOf("我[wǒ;pronoun]喜欢[xǐhuan;verb]学习[xuéxí;verb]中文[zhōngwén;noun]。"),
            p.parseWords(listOf("我喜欢学习中文。")))
        val traditional = p.parseLemmas(listOf("我喜歡學習"))[0]
        // 我 is written the same in both scripts, hence Both; 喜歡 and 學習 exist only in the
        // traditional form.
        assertEquals(listOf(ChineseCountMode.Both, ChineseCountMode.Traditional, ChineseCountMode.Traditional),
            traditional.map { it.terms[0].cnCharForm })
    }

    @Test
    fun vietnameseJoinsMultiSyllableWords() = with(VietnameseParser("vi")) { p ->
        val tokens = p.parseLemmas(listOf("Tôi thích học tiếng Việt."))[0]
        // Spaces are tokens of their own, while "tiếng Việt" stays one token with its inner space.
        assertEquals(listOf("Tôi", " ", "thích", " ", "học", " ", "tiếng Việt", "."), tokens.map { it.surface })
        // Each word prints as (surface) followed by [lemma,pos]; spaces and the full stop pass
        // through bare.
        assertEquals(listOf("(Tôi)[tôi,pronoun] (thích)[thích,verb] (học)[học,verb] (tiếng Việt)[tiếng Việt,noun]."),
            p.parseClauses(listOf(tokens)))
    }

    @Test
    fun europeanTermsCountsAndLexemes() = with(EuropeanParser("en")) { p ->
        assertEquals(listOf("The[the,article,ðə] cat[cat,noun,kæt] eats[eat,verb,iːts] fish[fish,noun,fɪʃ]."),
            p.parseWords(listOf("The cat eats fish.")))
        val words = p.parseSentences(listOf("The cat eats the fish."))[0]
        // Occurrences are counted by dictionary form: "The" and "the" both count toward "the",
        // giving 2, and "eats" counts toward "eat".
        assertEquals(listOf("the" to 2, "cat" to 1, "eat" to 1, "fish" to 1), words.map { it.dictForm to it.occurrences })
        // findLexeme returns a list of form lists; here one list holds "eat" with its inflected
        // forms.
        assertEquals(listOf(listOf("eat", "eats", "ate", "eaten", "eating")), p.findLexeme(2, "eat"))
    }
}
