package app.sync

import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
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
        // An automatic push may hold the rows still; the card is sent once nothing waits for upload.
        withTimeout(10_000) { while (core.sessionState.getCardItems().isNotEmpty()) delay(50) }
        // The same account on a second, empty database; a pull the sign-in started is stopped first.
        core.navigator.openDatabaseFile(fileName = "second.db")
        assertTrue(runCatching { core.sessionState.loadCard(id) }.isFailure)
        core.syncer.awaitSyncJob()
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
