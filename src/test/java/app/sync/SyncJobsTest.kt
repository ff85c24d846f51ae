package app.sync

import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Push, pull and the file worker through the Syncer and FileSyncer of the Koin-built core. */
class SyncJobsTest : KoinCoreTest() {
    @Test
    fun aCardPushedFromOneDatabaseIsPulledIntoAnEmptyOne() = runBlocking {
        val deck = core.reviewScheduler2.prepareInfo(DeckInfo(name = "Test", icon = "", lang = "en"))!!
        val id = core.sessionState.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf("cat", "A cat."))))[0]
        core.syncer.pushSync(false)
        // The same account on a second, empty database.
        core.navigator.openDatabaseFile(fileName = "second.db")
        assertTrue(runCatching { core.sessionState.loadCard(id) }.isFailure)
        core.syncer.startSync()
        assertEquals("cat", core.sessionState.loadCard(id).primaryField)
    }

    @Test
    fun aFileUploadedComesBackEqual() = runBlocking {
        val bytes = "a small media file".toByteArray()
        val path = core.fileSyncer.uploadFile(Base64.getEncoder().encodeToString(bytes), "note.txt", UploadCategory.SRSMEDIA)
            .getOrThrow().mediaFilePath
        val back = core.fileSyncer.deleteFile(path).getOrThrow().resolvedFile.fileBase64
        assertArrayEquals(bytes, Base64.getDecoder().decode(back))
    }
}
