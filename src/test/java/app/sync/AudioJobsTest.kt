package app.sync

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Test

/** The core's word and sentence audio lookups, against the stand-in's audio search. */
class AudioJobsTest : KoinCoreTest() {
    @Test
    fun aHeldWordComesBackWithItsAudioAndA404FallsBackToTheBackupHost() = runBlocking {
        val base = LocalServer.baseUrl(server)
        HttpClients.basicClient.put("$base/stand-in/audio") { setBody("""[
            {"lang":"ja","origin":"forvo","word":"猫","reading":"ねこ","username":"kaori","gender":"f","country":"Japan","pitch":"0"},
            {"lang":"ja","origin":"azure-tts","word":"猫が好きです。"}]""") }

        val cat = core.audioProvider.fetchAudioForWord("ja", "猫", "ねこ", null)
        assertEquals(listOf(AudioResult("forvo", "猫", "ねこ", "kaori", "f", "Japan", "0", cat.single().url)), cat)
        val sentence = core.audioProvider.fetchSentenceAudio("ja", "猫が好きです。")
        assertEquals(listOf("azure-tts" to null), sentence.map { it.origin to it.reading })
        // Each URL is an audio file the stand-in serves: a WAV of 0.2 s (1600 bytes) per character said.
        for ((result, said) in listOf(cat.single() to 2, sentence.single() to 7)) {
            val wav = HttpClients.basicClient.get(result.url).body<ByteArray>()
            assertEquals("RIFF" to 44 + 1600 * said, wav.decodeToString(0, 4) to wav.size)
        }

        assertEquals(emptyList<AudioResult>(), core.audioProvider.fetchAudioForWord("ja", "犬", "いぬ", null))
        assertEquals(emptyList<AudioResult>(), core.audioProvider.fetchSentenceAudio("ja", "犬が好きです。"))
        // 猫/びょう: the host answers 404, its backup (the word alone) answers.
        assertEquals(cat, core.audioProvider.fetchAudioForWord("ja", "猫", "びょう", null))
    }
}
