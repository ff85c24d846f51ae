/*
 * Seeds CloudStore, the data of the in-process server, and calls the cloud clients the core holds:
 * translation, AnkiConnect requests, example sentences and text completion. Each test checks a
 * success and a failure. The clients report failure in different ways: the translator as an error
 * string in its result, AnkiConnect and fetchAudioResults as a failed Result, and the streaming
 * completeText as one last finished reply carrying the error.
 */
package app.sync

import app.examples.ExampleSentenceProvider
import cloudservice.GPTMessage
import cloudservice.GPTResponse
import cloudservice.SubtitleTranslator
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import landara.AnkiConnectClient
import landara.AnkiConnectException
import localserver.CloudStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The cloud helpers the core holds, against the stand-in's cloud functions. */
class CloudJobsTest : KoinCoreTest() {
    @Test
    fun aTranslationComesBackAndAnErrorStatusBecomesTheError() = runBlocking {
        // Written while holding CloudStore's lock, as every write to it here is. The table key
        // "ja>en" names the language pair that the translate call below asks for.
        synchronized(CloudStore) { CloudStore.words.getOrPut("ja>en") { HashMap() }["猫"] = "cat" }
        val ok = core.deeplTranslator.translate("猫", "ja", "en")
        assertEquals("cat", ok.text)
        // On success the error is an empty string, not null.
        assertEquals("", ok.error)
        // No table for this pair: the function answers 400, which the caller gets as the error.
        val failed = core.deeplTranslator.translate("猫", "ko", "en")
        // On failure the text is empty and the status number shows up in the error string.
        assertEquals("", failed.text)
        assertTrue(failed.error, failed.error.contains("400"))
    }

    @Test
    fun aNoteSentToAnkiConnectIsKeptAndARefusedRequestIsTheFailure() = runBlocking {
        val note = """{"deckName":"Default","modelName":"Basic","fields":{"Front":"猫","Back":"cat"},"tags":["rendalia"]}"""
        // getOrThrow fails the test on a failed Result; the helper returns the "result" field of
        // the AnkiConnect reply.
        fun result(reply: Result<String>) = Json.parseToJsonElement(reply.getOrThrow()).jsonObject.getValue("result")
        // addNote answers with the new note's id, which is inserted as-is into the notes array of
        // the next request.
        val id = result(AnkiConnectClient.sendAnkiRequest("""{"action":"addNote","version":6,"params":{"note":$note}}"""))
        val kept = result(AnkiConnectClient.sendAnkiRequest("""{"action":"notesInfo","version":6,"params":{"notes":[$id]}}"""))
        val fields = kept.jsonArray.single().jsonObject.getValue("fields").jsonObject
        // The field values come back as the note set them, Front then Back.
        assertEquals(listOf("猫", "cat"), fields.values.map { it.jsonObject.getValue("value").jsonPrimitive.content })
        // Not a request: AnkiConnect answers 400, which comes back as the failure.
        assertTrue(AnkiConnectClient.sendAnkiRequest("not json").exceptionOrNull() is AnkiConnectException)
    }

    @Test
    fun exampleSentencesForAWordAreParsedInTheRequestedScript() = runBlocking {
        // A Simplified (Hans) sentence record with Traditional (Hant) and Latin transcriptions and
        // two groups of translations.
        val sentence = """{"text":"我喜欢学习中文。","lang":"cmn","script":"Hans",
            "transcriptions":[{"script":"Hant","text":"我喜歡學習中文。"},{"script":"Latn","text":"Wǒ xǐhuan xuéxí Zhōngwén."}],
            "translations":[[{"text":"I like studying Chinese.","lang":"eng","lang_tag":"en","lang_name":"English","dir":"ltr"}],
                [{"text":"我鍾意學中文。","lang":"yue","lang_tag":"zh-Hant","lang_name":"Cantonese","dir":"ltr"}]]}"""
        synchronized(CloudStore) { CloudStore.sentences += Json.parseToJsonElement(sentence).jsonObject }
        // Traditional Chinese asked for: the sentence's Hant transcription, its links with their languages.
        val found = ExampleSentenceProvider.getExampleSentences("zh_TW", "学习")
        // zh_TW selects the Hant transcription, even though the query word 学习 is Simplified.
        assertEquals(listOf("我喜歡學習中文。"), found.map { it.text })
        // The translations from both groups come out in one flat list, in their stored order.
        assertEquals(listOf("en" to "I like studying Chinese.", "yue" to "我鍾意學中文。"),
            found[0].translations.map { it.langCode to it.text })
    }

    @Test
    fun aCompletionIsStreamedInChunksAndAnEmptyListIsRefused() = runBlocking {
        // The server echoes each message as "<role> said: <content>", joined by line breaks, as
        // the answer below shows.
        val messages = listOf(GPTMessage("system", "Answer briefly."), GPTMessage("user", "What is 猫?"))
        val replies = mutableListOf<GPTResponse>()
        // completeText hands each reply to the callback and returns null when the stream succeeds.
        assertNull(SubtitleTranslator.completeText(messages, false, null, { replies += it }, core))
        // The chunks, then one finished = true; no errors.
        assertTrue(replies.toString(), replies.size > 2 && replies.dropLast(1).none { it.finished } && replies.last().finished)
        assertTrue(replies.all { it.error.isEmpty() })
        // Joining the chunk texts rebuilds the whole echoed answer.
        val answer = replies.joinToString("") { it.text }
        assertEquals("system said: Answer briefly.\nuser said: What is 猫?", answer)
        // A character split across two reads comes through whole.
        val long = mutableListOf<GPTResponse>()
        // 猫 takes three bytes in UTF-8, so a read boundary can fall inside one. The joined text
        // must still match exactly.
        SubtitleTranslator.completeText(listOf(GPTMessage("user", "猫".repeat(400))), false, null, { long += it }, core)
        assertEquals("user said: " + "猫".repeat(400), long.joinToString("") { it.text })
        // The non-streaming call returns the same text in one piece, wrapped in a Result.
        assertEquals(answer, SubtitleTranslator.fetchAudioResults(messages, false, null, core).getOrThrow())
        val refused = SubtitleTranslator.fetchAudioResults(emptyList(), false, null, core).exceptionOrNull()
        // An empty message list is refused, and the exception message starts with the 400 status.
        assertTrue(refused.toString(), refused?.message?.startsWith("400") == true)
        // Streamed, the 400 is one finished reply with the error and no text.
        val failed = mutableListOf<GPTResponse>()
        SubtitleTranslator.completeText(emptyList(), false, null, { failed += it }, core)
        // A streamed failure yields exactly one reply, finished and with no text.
        assertEquals(listOf(true to ""), failed.map { it.finished to it.text })
        assertTrue(failed[0].error, failed[0].error.startsWith("400"))
    }
}
