/*
 * Opens the app's SQLDelight database on an Android SQLite driver under Robolectric, then checks
 * the schema, the migrations and several queries. open() builds the synchronous schema, a driver
 * on "core.db" whose Callback creates or migrates by that schema, and a Database with enum column
 * adapters. It keeps the driver in a field, so exec and strings run raw SQL on the same
 * connection. The migration tests write rows at the current schema, reshape tables by hand, set
 * user_version to an old number and close the driver. The next open() then migrates from that
 * version to 17.
 */
package app.sync

import android.app.Application
import app.cash.sqldelight.EnumColumnAdapter
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import app.cash.sqldelight.async.coroutines.synchronous
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.requery.android.database.sqlite.RequerySQLiteOpenHelperFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The local database opened the way AndroidDatabase opens it: schema, driver, adapters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DatabaseTest {
    /**
     * Set by each open(); exec and strings use the latest driver, so they work only after open().
     */
    private lateinit var driver: SqlDriver

    private fun open(): Database {
        val schema = Database.Schema.synchronous()
        driver = AndroidSqliteDriver(schema, RuntimeEnvironment.getApplication(), "core.db",
            RequerySQLiteOpenHelperFactory(), AndroidSqliteDriver.Callback(schema))
        return Database(driver, WordRecord.KnownStatusAdapter(EnumColumnAdapter<KnownStatus>()),
            MediaOriginHolder(EnumColumnAdapter<OfflineMediaOrigin>()),
            WordHistory.WordHistoryAdapters(EnumColumnAdapter<KnownStatus>(),
                EnumColumnAdapter<KnownStatus>(), EnumColumnAdapter<Origin>()))
    }

    /**
     * Runs a statement with no bound parameters and ignores its result.
     */
    private fun exec(sql: String) = driver.execute(null, sql, 0)

    private fun strings(sql: String): List<String> = driver.executeQuery(null, sql, { c ->
        QueryResult.Value(buildList { while (c.next().value) add(c.getString(0)!!) })
    }, 0).value

    /**
     * The tests compare rows read back with this value by equality, so every column must
     * round-trip unchanged.
     */
    private val card = Card(1, 100, -1, 0, 7, 3, 5, "猫", "ねこ", "{}", "[]", 10, 11, 2.5, 2.5, 4, 1, 1, 0,
        0, 2, null, 0, "note", 0, 0, 0, 0)

    @Test
    fun freshDatabaseHasSchema17AndACardReadsBack() = runBlocking {
        val db = open()
        assertEquals(listOf("17"), strings("PRAGMA user_version"))
        // Counts the app's own tables: SQLite internals and android_metadata, which the Android
        // helper adds, are left out.
        assertEquals(18, strings("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'").size)
        assertEquals(2, strings("SELECT name FROM sqlite_master WHERE type = 'index' AND name LIKE 'quataLioEntry%'").size)
        db.lessonDao.insertCard(card)
        assertEquals(listOf(card), db.lessonDao.getAllCards().awaitAsList())
        assertEquals(listOf(card), db.lessonDao.queryCardsWithDefault(7).awaitAsList())
    }

    @Test
    fun migrationFromVersion12KeepsRows() = runBlocking {
        open().lessonDao.insertCard(card)
        // WordList is rebuilt in a shape without the created and isModern columns, to match
        // version 12.
        exec("DROP TABLE WordList")
        exec("CREATE TABLE WordList (dictForm TEXT NOT NULL, secondary TEXT NOT NULL, partOfSpeech TEXT NOT NULL, language TEXT NOT NULL, mod INTEGER NOT NULL, serverMod INTEGER NOT NULL, del INTEGER NOT NULL, knownStatus TEXT NOT NULL, hasCard INTEGER NOT NULL, tracked INTEGER NOT NULL, PRIMARY KEY (dictForm, secondary, partOfSpeech, language))")
        exec("INSERT INTO WordList VALUES ('猫', '', '', 'ja', 1, 0, 0, 'KNOWN', 1, 1), ('dog', '', '', 'en', 1, 0, 0, 'LEARNING', 1, 1)")
        exec("PRAGMA user_version = 12")
        driver.close()
        // Reopening sees user_version 12 and runs the migrations up to 17.
        val db = open()
        assertEquals(listOf("17"), strings("PRAGMA user_version"))
        assertEquals(listOf(card), db.lessonDao.getAllCards().awaitAsList())
        // Migrated rows get created 0; the "ja" row is marked modern and the "en" row is not.
        // "dog" sorts before "猫" by code point.
        assertEquals(listOf("dog 0 0", "猫 0 1"), strings("SELECT dictForm || ' ' || created || ' ' || isModern FROM WordList ORDER BY dictForm"))
    }

    @Test
    fun migrationFromVersion4CopiesStagedRowsAndRetiresTargetRelations() = runBlocking {
        val db = open()
        // The same course id is used for the deck, the lesson and the later lookup.
        val kanjiCourse = 20808225382968
        val lessonCard = card.copy(lessonId = 1)
        db.lessonDao.insertCard(lessonCard)
        db.wordDao.upsert(7, 1, 0, "ja", "deck", "", kanjiCourse, 0, 0, "")
        db.mediaDao.upsertLesson(1, 1, 0, 0, 0, kanjiCourse, "Ch 1", 0, "t", "", 1, 0)
        // For card, deck and lesson, each row is copied into keyValue as a JSON object keyed
        // "<table>_migration<id>". The json_object arguments are built from the table's columns
        // ('id', id, 'mod', mod, ...), so the copies stay readable after the tables are dropped.
        for (t in listOf("card", "deck", "lesson")) exec("INSERT INTO keyValue SELECT '${t}_migration' || id, json_object(" +
            strings("SELECT group_concat(quote(name) || ', ' || name) FROM pragma_table_info('$t')")[0] + "), 0, 0, 0 FROM $t")
        // A live target relation whose non-target twin is soft-deleted.
        for ((isTarget, del) in listOf(1L to 0L, 0L to 5L))
            // Two relations for 猫 on card 1: a target one with del 0 and a non-target one with del
            // 5.
            db.mediaFileDao.insertOrUpdate(1, 0, del, 0, 0, 1, "猫", "", "", "ja", isTarget, 1)
        exec("DROP TABLE lesson")
        exec("DROP TABLE learningMaterial")
        for ((t, kept) in listOf("card" to 20, "deck" to 28, "WordList" to 10))
            // Drops every column from the given index on: card keeps cid 0–19, deck 0–27 and
            // WordList 0–9.
            for (c in strings("SELECT name FROM pragma_table_info('$t') WHERE cid >= $kept")) exec("ALTER TABLE $t DROP COLUMN $c")
        exec("PRAGMA user_version = 4")
        driver.close()
        val migrated = open()
        // The card comes back whole, dropped columns included, so they were restored from the
        // staged copy.
        assertEquals(listOf(lessonCard), migrated.lessonDao.getAllCards().awaitAsList())
        // The dropped lesson table is rebuilt from its staged row.
        assertEquals("Ch 1", migrated.mediaDao.getLessonsForCourse(kanjiCourse).awaitAsOne().chapter)
        // After migration both relations have del > 0, the target one included.
        assertEquals(listOf("0 1", "1 1"), strings("SELECT isTargetWord || ' ' || (del > 0) FROM CardWordRelation ORDER BY isTargetWord"))
    }

    @Test
    fun upsertGuardLetsOnlyANewerRowWin() = runBlocking {
        val vacations = open().wordListDao
        // Rows are compared on the second argument: 50 loses to 100, then 200 wins.
        vacations.insertOrReplace(1, 100, 0, 0, 1, 2, "a", 1.0)
        vacations.insertOrReplace(1, 50, 0, 0, 1, 2, "older", 1.0)
        assertEquals("a", vacations.selectAll().awaitAsOne().title)
        vacations.insertOrReplace(1, 200, 0, 0, 1, 2, "newer", 1.0)
        assertEquals("newer", vacations.selectAll().awaitAsOne().title)
    }

    @Test
    fun mendedSlips() = runBlocking {
        val db = open()
        db.lessonDao.insertCard(card)
        // All columns other than those listed in the expected copy keep the fixture's values.
        db.lessonDao.updateCardScheduling(101, 20, 21, 3.5, 2.0, 9, 2, 1, 1, 4, 1)
        assertEquals(card.copy(mod = 101, due = 20, balancedDue = 21, interval = 3.5, factor = 2.0, lastReview = 9,
            reviewCount = 2, failCount = 1, lapseCount = 4), db.lessonDao.getAllCards().awaitAsOne())

        for (trial in listOf(1L, 2L)) db.dictionaryDao.upsertLearningMaterial(9, 1, 0, 0, 0, "ja", "course", 0,
            "c", 1, 1, 1, trial, "", "", 1, "", 0, "", 0)
        // The second write, with trial 2, replaces the first.
        assertEquals(2L, db.dictionaryDao.getLearningMaterialById(9).awaitAsOne().totalTrialCards)

        db.statDao.upsertWordKeepingStatus("a", "", "", "ja", 1, 0, 0, KnownStatus.KNOWN, 1, 1, 0, 1)
        for ((word, day) in listOf("a" to 5L, "b" to 6L)) db.wordHistoryDao.insertWord(null, word, "", "", "ja",
            1, 0, 0, day, KnownStatus.KNOWN, null, Origin.STUDY)
        for (pos in listOf("n", "v")) {
            db.statDao.upsertWordKeepingStatus("c", "", pos, "ja", 1, 0, 0, KnownStatus.KNOWN, 1, 1, 0, 1)
            db.wordHistoryDao.insertWord(null, "c", "", pos, "ja", 1, 0, 0, 7, KnownStatus.KNOWN, null, Origin.STUDY)
        }
        // "b" has history but no word row and gives no day-6 entry; "c" under two parts of speech
        // gives the day-7 entry with 2.
        assertEquals(listOf(KnownCountByDay(1, 5), KnownCountByDay(2, 7)), db.wordHistoryDao.getKnownCountByDay("ja", 0).awaitAsList())

        val live = card.copy(id = 2, lessonId = 1)
        db.mediaDao.upsertLesson(1, 1, 0, 0, 0, 9, "c", 0, "t", "", 1, 0)
        for (c in listOf(live, live.copy(id = 3, seedDel = 1))) db.lessonDao.insertCard(c)
        // Card 3, which has seedDel 1, is left out.
        assertEquals(listOf(live), db.lessonDao.dueCardsForCourse(99, 9).awaitAsList())

        // A pushed word clears the upload mark of its own language only.
        for (lang in listOf("en", "fr")) db.statDao.upsertWordKeepingStatus("taxi", "", "n", lang, 1, -1, 0, KnownStatus.KNOWN, 0, 1, 0, 1)
        db.statDao.markSynced("taxi", -1, "", "n", "en")
        assertEquals(listOf("fr"), db.statDao.selectToUpload().awaitAsList().map { it.language })

        // A failure written by OldResultSerializer reads back as that failure.
        val results = OldResultSerializer(kotlinx.serialization.serializer<String>())
        val stored = kotlinx.serialization.json.Json.encodeToString(results, Result.failure(Exception("offline")))
        // The round trip keeps the exception's message.
        assertEquals("offline", kotlinx.serialization.json.Json.decodeFromString(results, stored).exceptionOrNull()?.message)
    }
}
