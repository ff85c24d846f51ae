package app.sync

import kotlinx.coroutines.runBlocking
import localserver.CloudStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The cloud helpers the core holds, against the stand-in's cloud functions. */
class CloudJobsTest : KoinCoreTest() {
    @Test
    fun aTranslationComesBackAndAnErrorStatusBecomesTheError() = runBlocking {
        synchronized(CloudStore) { CloudStore.words.getOrPut("ja>en") { HashMap() }["猫"] = "cat" }
        val ok = core.deeplTranslator.translate("猫", "ja", "en")
        assertEquals("cat", ok.text)
        assertEquals("", ok.error)
        // No table for this pair: the function answers 400, which the caller gets as the error.
        val failed = core.deeplTranslator.translate("猫", "ko", "en")
        assertEquals("", failed.text)
        assertTrue(failed.error, failed.error.contains("400"))
    }
}
