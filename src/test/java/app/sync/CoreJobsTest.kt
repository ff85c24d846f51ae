/*
 * Runs the core's card, scheduling, migration, balancing, trial-gate, settings and JSON-RPC jobs
 * end to end through the ComponentScope that KoinCoreTest builds for each test, with a new account
 * registered and its database open. Each test adds cards through sessionState.reloadCards and
 * takes element 0 of the returned list as the new card's id. It then reads results back through
 * the same scope's search, load or serialization calls. The settings test replaces core itself, so
 * every call after the rebuild goes through the new scope.
 */
package app.sync

import app.account.SessionSource
import app.auth.AuthRepository
import app.trial.FreeTrialException
import dev.gitlive.firebase.Firebase
import dev.gitlive.firebase.auth.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonArray
import app.cash.sqldelight.async.coroutines.awaitAsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

/** The core's jobs through ComponentScope as Koin creates it. */
class CoreJobsTest : KoinCoreTest() {
    /**
     * The !! makes a test fail here if prepareInfo returns null, rather than later with a missing
     * deck id.
     */
    private suspend fun newDeck() = core.reviewScheduler2.prepareInfo(DeckInfo(name = "Test", icon = "", lang = "en"))!!

    /** Cards of [deck] (type 0) whose fields hold [text]: the first 100, from offset 0. */
    private suspend fun find(text: String, deck: Long) = core.sessionState.collectCards(text, SearchQueryField.ALL,
        listOf(deck), listOf(0L), emptyList(), 100, 0, null, SearchKind.ALL, 0, null, null, null, false).map { it.id }

    @Test
    fun cardIsAddedFoundEditedDeletedAndUndone() = runBlocking {
        val cards = core.sessionState
        val deck = newDeck()
        // Only one card is added, so element 0 is its id.
        val id = cards.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf("cat", "The cat sleeps."))))[0]
        assertEquals(listOf(id), find("cat", deck))
        // The copy replaces only the fields, so the deck and type stay as they were created.
        cards.saveCard(cards.getCardInfo(id).copy(fields = listOf("dog", "The dog sleeps.")))
        // primaryField follows the first field.
        assertEquals("dog", cards.loadCard(id).primaryField)
        assertEquals(listOf(id), find("dog", deck))
        cards.deleteCards(listOf(id), false)
        // Once deleted, the card is no longer found by the search.
        assertEquals(emptyList<Long>(), find("dog", deck))
        // After the undo, the card is found under "dog" again, so the edited state comes back, not
        // the first "cat" one.
        core.navigator.rollbackLastMigration()
        assertEquals(listOf(id), find("dog", deck))
    }

    @Test
    fun answeringACardMovesItsDueDay() = runBlocking {
        val id = core.sessionState.reloadCards(listOf(CardInfo(deckId = newDeck(), typeId = 0, fields = listOf("cat", "A cat."))))[0]
        // Read before answering, so every due check compares against the same day start.
        val today = core.reviewScheduler.currentDayStart()
        core.reviewScheduler.applyAnswer(id, ReviewType.LEARN, 1000.0)
        val learned = core.sessionState.loadCard(id)
        // A LEARN answer sets due to exactly the next day: with today = 1000 the card is due at
        // 1001.
        assertEquals(today + 1, learned.due)
        core.reviewScheduler.applyAnswer(id, ReviewType.PASS, 1000.0)
        val passed = core.sessionState.loadCard(id)
        assertTrue("due ${passed.due} after ${learned.due}", passed.due > learned.due)
        // Due is today plus the interval rounded up: an interval of 2.3 with today = 1000 gives
        // 1003.
        assertEquals(passed.due, today + Math.ceil(passed.interval).toLong())
        // Failed: its known word goes back to LEARNING.
        val cat = Word("cat", "kæt", "noun")
        // The word is set to KNOWN first, so the FAIL answer has a status it can lower.
        core.cardUpdater.updateCard(cat.dictForm, cat.secondary, cat.partOfSpeech, "en", KnownStatus.KNOWN, Origin.MANUAL, true, false)
        core.reviewScheduler.applyAnswer(id, ReviewType.FAIL, 1000.0)
        // updateWords returns the stored status of the word it is given.
        assertEquals(KnownStatus.LEARNING, core.cardUpdater.updateWords("en", listOf(cat))[0].knownStatus)
    }

    @Test
    fun aLegacyWordIsMigratedWithItsStatus() = runBlocking {
        // Stored before parts of speech were kept (isModern = false); the migration parses it again.
        core.cardUpdater.saveWord(SerializableWord("cat", "", "", "en", 1L, 1L, 0L, KnownStatus.KNOWN, tracked = false))
        // The sentence does not contain "dog", so the card's only "dog" relation belongs to the
        // target field.
        val id = core.sessionState.reloadCards(listOf(CardInfo(deckId = newDeck(), typeId = 0, fields = listOf("dog", "A bird sings."))))[0]
        core.legacyMigrationMgr.runMigration("en", null)
        // The word is asked for with a reading and a part of speech, but the status stored on the
        // row without them still comes back.
        assertEquals(KnownStatus.KNOWN, core.cardUpdater.updateWords("en", listOf(Word("cat", "kæt", "noun")))[0].knownStatus)
        // The card's relations stay as the card has them: its target word in the target field only.
        val relations = core.navigator.awaitDatabaseReady().mediaFileDao
        assertEquals(listOf("dog"), relations.selectInTargetField(id).awaitAsList().map { it.dictForm })
        assertTrue(relations.selectInSentenceField(id).awaitAsList().none { it.dictForm == "dog" })
    }

    @Test
    fun aCardsLearnInfoCarriesItsIdAndItsListedMedia() = runBlocking {
        // The assertions below read these fields by position: 1 target word, 2 sentence, 5 a
        // ";"-split breakdown, 7 "|"-split sentence audio, 8 word audio, 9 the video followed by
        // "time label" lines, 10 "|"-split images.
        val fields = listOf("cat", "The cat sleeps.", "", "", "猫;cat;ビョウ, ねこ", "", "s1.mp3|s2.mp3", "w1.mp3",
            "v.mp4|00:01 Intro\n00:05 Part", "a.png|b.png", "", "", "")
        val id = core.sessionState.reloadCards(listOf(CardInfo(deckId = newDeck(), typeId = 1, fields = fields)))[0]
        // The card is serialized to JSON so the names and shapes a client receives are checked.
        val info = Json.encodeToJsonElement(CourseCardDetail.serializer(), core.sessionState.getCardLearnInfo(id, true)).jsonObject
        assertEquals(id.toString(), info["id"]!!.jsonPrimitive.content)
        assertEquals("cat", info["targetWord"]!!.jsonPrimitive.content)
        // Word audio comes first, then the sentence audio in field order.
        assertEquals(listOf("w1.mp3", "s1.mp3", "s2.mp3"), info["audio"]!!.jsonArray.map { it.jsonObject["input"]!!.jsonPrimitive.content })
        val video = info["video"]!!.jsonObject
        assertEquals("v.mp4", video["src"]!!.jsonPrimitive.content)
        // The timestamps are dropped: "00:01 Intro" yields "Intro".
        assertEquals(listOf("Intro", "Part"), video["sections"]!!.jsonArray.map { it.jsonObject["label"]!!.jsonPrimitive.content })
        assertEquals(listOf("a.png", "b.png"), info["images"]!!.jsonArray.map { it.jsonPrimitive.content })
        val row = info["characterBreakdown"]!!.jsonObject["rows"]!!.jsonArray[0].jsonObject
        // The readings are the breakdown's third ";" part, split at ", ".
        assertEquals(listOf("ビョウ", "ねこ"), row["readings"]!!.jsonArray.map { it.jsonPrimitive.content })
    }

    @Test
    fun aCardWhoseWindowSpansTheWholeRangeIsStillBalanced() {
        // Stability 100: its window (10 days each side) covers all five days at once; day 2 holds five cards.
        val today = 1000
        // One card (id 1) is due on day today + 2 = 1002 with stability 100. The per-day loads are
        // [0, 0, 5, 0, 0], with five weights of 1.0.
        val moves = DeckBalancer(core).pickCardMoves(listOf(CalcData(1L, today + 2L, 100.0)), today,
            BalanceInfo(List(5) { 1.0 }, 5, intArrayOf(0, 0, 5, 0, 0)))
        // Of the empty days 0, 1, 3 and 4, the card is expected to go to the last one, 1004.
        assertEquals(listOf(1L to today + 4L), moves)
    }

    @Test
    fun theTrialGateRefusesThe101stCardOfAFreeAccountAndPassesAPaidOne() = runBlocking {
        val deck = newDeck()
        val cards = core.sessionState
        // This adds 100 cards, the most a free account may have.
        cards.reloadCards((1..100).map { CardInfo(deckId = deck, typeId = 0, fields = listOf("w$it", "s$it")) })
        // runCatching keeps the expected refusal from ending the test.
        val refused = runCatching { cards.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf("w", "s")))) }
        assertTrue(refused.exceptionOrNull() is FreeTrialException)
        // The refused card was not stored.
        assertEquals(100, cards.getCardInfos().size)
        assertTrue(core.freeTrialManager.refreshTrialState())
        // Paid by the test's own call to the sign-in stand-in: the gate lets the card through.
        Firebase.auth.setCustomUserClaims(email, mapOf("subscriptionStatus" to "BETA",
            "subscriptionEndUnixTimestamp" to System.currentTimeMillis() / 1000 + 86400 * 30))
        // The claims now carry an end time 30 days ahead (86400 × 30 = 2,592,000 s), so this same
        // card is accepted.
        cards.reloadCards(listOf(CardInfo(deckId = deck, typeId = 0, fields = listOf("w", "s"))))
        assertEquals(101, cards.getCardInfos().size)
    }

    @Test
    fun aSettingSavedIsReadBackAfterTheScopeIsRebuilt() = runBlocking {
        core.preferenceStore.setValue("newMax", "7")
        // This cancels the scope and stops Koin, so startCore builds a new ComponentScope from
        // scratch.
        stopCore()
        core = startCore()
        // Waits until auth init reports success before the new scope's database is awaited.
        GlobalContext.get().get<AuthRepository>().coreInitStatus().first { it.getOrNull() == true }
        core.navigator.awaitDatabaseReady()
        // The value is read by the rebuilt scope, so it came from storage and not from the old
        // scope.
        assertEquals("7", core.preferenceStore.lookupValue("newMax"))
    }

    @Test
    fun aJsonRpcRequestIsAnsweredThroughTheResponder() = runBlocking {
        // A blocking queue lets the test thread wait for replies that arrive on the responder's
        // callback.
        val replies = java.util.concurrent.LinkedBlockingQueue<JsonObject>()
        val session = GlobalContext.get().get<SessionSource>()
        // Events (no "id") come through the same responder; only replies are kept.
        session.onReceive { msg -> Json.parseToJsonElement(msg).jsonObject.takeIf { "id" in it }?.let { replies.add(it) } }
        session.forward("""{"id":1,"method":"ping","params":{}}""")
        // poll returns null after 10 seconds, and the !! turns that into a failure.
        val ok = replies.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("1", ok["id"]!!.jsonPrimitive.content)
        assertEquals("pong", ok["result"]!!.jsonPrimitive.content)
        session.forward("""{"id":2,"method":"noSuchMethod","params":{}}""")
        val bad = replies.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!
        assertEquals("2", bad["id"]!!.jsonPrimitive.content)
        // An unknown method gets an "error" string that names it.
        assertEquals("Invalid method: noSuchMethod", bad["error"]!!.jsonPrimitive.content)
    }
}
