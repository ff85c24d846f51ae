package app.sync

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import quatalio.QuataLioType
import quatalio.SearchMode

/** User dictionaries through the QuataLioManager of the Koin-built core, from the stand-in's data host. */
class DictionaryJobsTest : KoinCoreTest() {
    @Test
    fun aYomichanZipInstalledIsFoundThroughADeconjugatedForm() = runBlocking {
        val dictionaries = core.quataLioManager
        // A cancelAll before leaves later installs working.
        dictionaries.cancelAll()
        // The index's defaults for Japanese: the six-word Yomichan zip, then the frequency list.
        dictionaries.installDefaultResources("ja", null)
        assertEquals(listOf(QuataLioType.ENTRIES, QuataLioType.FREQUENCY), dictionaries.getResourcesByType("ja").map { it.type })
        suspend fun search(word: String, deconjugate: Boolean) =
            dictionaries.lookupTerms("ja", word, "", "", false, deconjugate, false, SearchMode.EXACT, false)
        val found = search("食べた", true)
        assertEquals(listOf("食べる" to "たべる"), found.map { it.term to it.reading })
        assertEquals(listOf("to eat, to live on"), found[0].definitions.values.flatten())
        assertEquals(1L, found[0].primaryFrequency)
        // A rule for an ending: the inflected word's ending is replaced by the base form's.
        assertEquals(listOf("行く"), search("行かなかった", true).map { it.term })
        // Without the deconjugation rules the inflected form is in no entry.
        assertEquals(emptyList<Any>(), search("食べた", false))
    }
}
