/*
 * Defines the database layer: a schema that either builds the version 17 tables on an empty
 * database or upgrades an older one step by step, plus the query objects that read and write those
 * tables over one SqlDriver. Schema.create runs the table and index statements in a fixed order.
 * Schema.migrate splits the version range at each AfterVersion callback and hands every piece to
 * migrateBlock, which runs step k only when the start version is at most k and k is below the end
 * version. Some steps copy JSON rows staged in keyValue into real tables, and later steps delete
 * those staged rows; others rewrite word rows and stamp them with the current time. Every
 * statement is awaited before the next one, so later steps can rely on the tables and columns that
 * earlier ones created.
 */
package app.db

import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.sync.CardQueries
import app.sync.CardTypeQueries
import app.sync.CardWordRelationQueries
import app.sync.ConfigQueries
import app.sync.Database
import app.sync.KeyValueQueries
import app.sync.QuataLioEntryQueries
import app.sync.QuataLioInfoQueries
import app.sync.LearningMaterialQueries
import app.sync.LocalDataQueries
import app.sync.LocalKeyValueQueries
import app.sync.MediaDao
import app.sync.MediaOriginHolder
import app.sync.OfflineMediaSyncQueries
import app.sync.ReviewHistoryQueries
import app.sync.VacationQueries
import app.sync.WordDao
import app.sync.WordHistory
import app.sync.WordHistoryQueries
import app.sync.WordListQueries
import app.sync.WordListQueries2
import app.sync.WordRecord
import qh.CardDao

/**
 * The Database implementation over one driver. Each query object shares this driver and the
 * transactions of SuspendingTransacterImpl. The three adapters go only to the query objects whose tables
 * need them.
 */
internal class AppDatabaseImpl(
  driver: SqlDriver,
  WordListAdapter: WordRecord.KnownStatusAdapter,
  localOfflineMediaSyncAdapter: MediaOriginHolder,
  wordHistoryAdapter: WordHistory.WordHistoryAdapters,
) : SuspendingTransacterImpl(driver), Database {

  /**
   * Schema works through QueryResult.AsyncValue, so the same code runs on drivers that execute
   * statements asynchronously. create and migrate share no state with each other or with the
   * database object and act only through the driver they are given.
   */
  object Schema : SqlSchema<QueryResult.AsyncValue<Unit>> {

    /**
     * The highest step in migrateBlock is 16, so a database at version N reaches 17 by running
     * steps N through 16. Because a step runs only while its number is below newVersion, moving
     * this to 18 would need a step numbered 17 in migrateBlock.
     */
    override val version: Long
        get() = 17

    /**
     * Builds the version 17 schema directly on an empty database. Every table uses IF NOT EXISTS,
     * so running this on an existing database changes no table that is already there. Each
     * statement is awaited before the next, which keeps the order on asynchronous drivers. For
     * example, quataLioEntry has to exist before its indexes.
     */
    override fun create(driver: SqlDriver): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // card starts with the sync columns mod, serverMod and del, then holds its scheduling data.
      // Its last eight columns are the ones step 4 adds with ALTER TABLE, in the same order, so a
      // fresh table and an upgraded one line up column for column.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS card (\n" +
            "    id          INTEGER             PRIMARY KEY,\n" +
            "    mod         INTEGER             NOT NULL,\n" +
            "    serverMod   INTEGER             NOT NULL,\n" +
            "    del         INTEGER             NOT NULL,\n" +
            "\n" +
            "    deckId          INTEGER         NOT NULL,\n" +
            "    cardTypeId      INTEGER         NOT NULL,\n" +
            "    created         INTEGER         NOT NULL,\n" +
            "    primaryField    TEXT            NOT NULL,\n" +
            "    secondaryField  TEXT            NOT NULL,\n" +
            "    fields          TEXT            NOT NULL,\n" +
            "    words           TEXT            NOT NULL,\n" +
            "\n" +
            "    due         Integer      NOT NULL,\n" +
            "    balancedDue Integer      NOT NULL,\n" +
            "    interval    REAL       NOT NULL,\n" +
            "    factor      REAL        NOT NULL,\n" +
            "    lastReview  INTEGER       NOT NULL,\n" +
            "\n" +
            "    reviewCount INTEGER       NOT NULL,\n" +
            "    passCount   INTEGER      NOT NULL,\n" +
            "    failCount   INTEGER       NOT NULL,\n" +
            "    lapseCount  INTEGER      NOT NULL,\n" +
            "    pos         INTEGER       NOT NULL,\n" +
            "    lessonId    INTEGER,\n" +
            "    seedMod     INTEGER NOT NULL,\n" +
            "    notes TEXT NOT NULL,\n" +
            "    seedDel INTEGER NOT NULL,\n" +
            "    suspended   INTEGER NOT NULL DEFAULT 0,\n" +
            "    isSample    INTEGER NOT NULL DEFAULT 0,\n" +
            "    replacementCardId INTEGER NOT NULL DEFAULT 0\n" +
            ")",
        parameters = 0,
      ).await()
      // card_type has the same id, mod, serverMod and del columns that card and deck start with.
      // Its config column is plain TEXT, so any structure inside it is up to the code that reads
      // it.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS card_type (\n" +
            "    id          INTEGER     PRIMARY KEY,\n" +
            "    mod         INTEGER     NOT NULL,\n" +
            "    serverMod   INTEGER     NOT NULL,\n" +
            "    del         INTEGER     NOT NULL,\n" +
            "\n" +
            "    lang        TEXT        NOT NULL,\n" +
            "    name        TEXT        NOT NULL,\n" +
            "    config      TEXT        NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // CardWordRelation has no id column. Its key joins the four word columns that WordList also
      // keys on with isTargetWord and cardId, so one card can hold a word at most twice: once as a
      // target row and once as a non-target row. Step 15 depends on this key.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS CardWordRelation (\n" +
            "    mod             INTEGER              NOT NULL,\n" +
            "    serverMod       INTEGER              NOT NULL,\n" +
            "    del             INTEGER              NOT NULL,\n" +
            "    seedMod         INTEGER              NOT NULL,\n" +
            "    seedDel         INTEGER              NOT NULL,\n" +
            "    cardId          INTEGER              NOT NULL,\n" +
            "    dictForm        TEXT                 NOT NULL,\n" +
            "    secondary       TEXT                 NOT NULL,\n" +
            "    partOfSpeech    TEXT                 NOT NULL,\n" +
            "    language        TEXT                 NOT NULL,\n" +
            "    isTargetWord    INTEGER              NOT NULL,\n" +
            "    occurrences     INTEGER              NOT NULL,\n" +
            "    PRIMARY KEY  (dictForm, secondary, partOfSpeech, language, isTargetWord, cardId)\n" +
            ")",
        parameters = 0,
      ).await()
      // config has no del column. Its AUTOINCREMENT id means SQLite never hands out an id again,
      // even after the row holding the highest id is deleted.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS config (\n" +
            "    id          INTEGER      PRIMARY KEY AUTOINCREMENT,\n" +
            "    mod         INTEGER             NOT NULL,\n" +
            "    serverMod   INTEGER             NOT NULL,\n" +
            "    config      TEXT                NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // deck stores one factor per weekday and five retention and interval-factor pairs, each
      // named by a numeric suffix. learningMaterialId may be NULL, and step 4 uses that NULL to
      // decide which decks staged JSON may overwrite and which staged cards get copied.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS deck (\n" +
            "    id                  INTEGER             PRIMARY KEY,\n" +
            "    mod                 INTEGER             NOT NULL,\n" +
            "    serverMod           INTEGER             NOT NULL,\n" +
            "    del                 INTEGER             NOT NULL,\n" +
            "\n" +
            "    lang                TEXT                NOT NULL,\n" +
            "    name                TEXT                NOT NULL,\n" +
            "    icon                TEXT                NOT NULL,\n" +
            "    lastRecalc          INTEGER      NOT NULL,\n" +
            "\n" +
            "    newBatchMax         INTEGER      NOT NULL,\n" +
            "    newBatchSize        INTEGER      NOT NULL,\n" +
            "    newGraduateCount    INTEGER      NOT NULL,\n" +
            "\n" +
            "    factorMon           REAL       NOT NULL,\n" +
            "    factorTue           REAL       NOT NULL,\n" +
            "    factorWed           REAL       NOT NULL,\n" +
            "    factorThu           REAL       NOT NULL,\n" +
            "    factorFri           REAL       NOT NULL,\n" +
            "    factorSat           REAL       NOT NULL,\n" +
            "    factorSun           REAL       NOT NULL,\n" +
            "\n" +
            "    retention10         REAL       NOT NULL,\n" +
            "    retention35         REAL       NOT NULL,\n" +
            "    retention100        REAL       NOT NULL,\n" +
            "    retention350        REAL       NOT NULL,\n" +
            "    retention1000       REAL       NOT NULL,\n" +
            "\n" +
            "    intervalFactor10    REAL       NOT NULL,\n" +
            "    intervalFactor35    REAL       NOT NULL,\n" +
            "    intervalFactor100   REAL       NOT NULL,\n" +
            "    intervalFactor350   REAL       NOT NULL,\n" +
            "    intervalFactor1000  REAL       NOT NULL,\n" +
            "\n" +
            "    learningMaterialId INTEGER,\n" +
            "    seedMod INTEGER NOT NULL,\n" +
            "    seedDel INTEGER NOT NULL,\n" +
            "    courseType TEXT NOT NULL DEFAULT \"\"\n" +
            ")",
        parameters = 0,
      ).await()
      // keyValue is keyed by text and carries the same sync columns as the other synced tables.
      // Step 4 reads staged JSON from its entry column by key prefix, and step 7 deletes those
      // staged rows.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS keyValue (\n" +
            "    key         TEXT                PRIMARY KEY NOT NULL,\n" +
            "    entry       TEXT                NOT NULL,\n" +
            "    mod         INTEGER             NOT NULL,\n" +
            "    serverMod   INTEGER             NOT NULL,\n" +
            "    del         INTEGER             NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // installationFinished is NOT NULL and has no default, so every insert into quataLioInfo has
      // to supply it.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS quataLioInfo (\n" +
            "    id                   INTEGER            PRIMARY KEY AUTOINCREMENT,\n" +
            "    name                 TEXT               NOT NULL,\n" +
            "    description          TEXT               NOT NULL,\n" +
            "    languageSrc          TEXT               NOT NULL,\n" +
            "    url                  TEXT               NOT NULL,\n" +
            "    type                 INTEGER            NOT NULL,\n" +
            "    version              INTEGER            NOT NULL,\n" +
            "    installationFinished INTEGER NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // The last two columns, studyName and excludeWordStats, are the ones steps 5 and 10 add.
      // Every other column matches the learningMaterial table that step 4 creates, so an upgraded
      // database ends with the same column list.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS learningMaterial (\n" +
            "    id                  INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
            "    mod                 INTEGER             NOT NULL,\n" +
            "    serverMod           INTEGER             NOT NULL,\n" +
            "    seedMod             INTEGER         NOT NULL,\n" +
            "    seedDel             INTEGER         NOT NULL,\n" +
            "    del                 INTEGER         NOT NULL,\n" +
            "\n" +
            "    lang                TEXT            NOT NULL,\n" +
            "    type                TEXT            NOT NULL,\n" +
            "    pos                 INTEGER         NOT NULL,\n" +
            "    name                TEXT            NOT NULL,\n" +
            "    totalLessons        INTEGER         NOT NULL,\n" +
            "    totalCards          INTEGER         NOT NULL,\n" +
            "    totalTrialLessons   INTEGER         NOT NULL,\n" +
            "    totalTrialCards     INTEGER         NOT NULL,\n" +
            "    description         TEXT            NOT NULL,\n" +
            "    prerequisite        TEXT            NOT NULL,\n" +
            "    madeByRendalia        INTEGER         NOT NULL,\n" +
            "    iconSvg             TEXT            NOT NULL,\n" +
            "    iconBackgroundColor INTEGER         NOT NULL,\n" +
            "    studyName           TEXT            NOT NULL DEFAULT '',\n" +
            "    excludeWordStats    INTEGER         NOT NULL DEFAULT 0\n" +
            ")",
        parameters = 0,
      ).await()
      // lesson defaults isNew to 1 and archived and isSample to 0. Step 4 builds this same table,
      // so no later step alters it.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS lesson (\n" +
            "    id          INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
            "    mod         INTEGER         NOT NULL,\n" +
            "    serverMod   INTEGER         NOT NULL,\n" +
            "    seedMod     INTEGER         NOT NULL,\n" +
            "    del         INTEGER         NOT NULL,\n" +
            "    seedDel     INTEGER         NOT NULL,\n" +
            "\n" +
            "    learningMaterialId INTEGER  NOT NULL,\n" +
            "    chapter     TEXT            NOT NULL,\n" +
            "    pos         INTEGER         NOT NULL,\n" +
            "    title       TEXT            NOT NULL,\n" +
            "    content     TEXT            NOT NULL,\n" +
            "    isNew INTEGER NOT NULL DEFAULT 1,\n" +
            "    archived INTEGER NOT NULL DEFAULT 0,\n" +
            "    isSample INTEGER NOT NULL DEFAULT 0\n" +
            ")",
        parameters = 0,
      ).await()
      // Unlike keyValue, localKeyValue has no mod, serverMod or del column, so its rows carry none
      // of the sync bookkeeping that the other keyed table has.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS localKeyValue (\n" +
            "    key         TEXT                PRIMARY KEY NOT NULL,\n" +
            "    entry       TEXT                NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // The key pairs id with mediaOrigin, so the same numeric id can appear once for each origin.
      // A new row that leaves out offlineMediaSyncMod starts at 0.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS localOfflineMediaSync (\n" +
            "  id                   INTEGER                       NOT NULL,\n" +
            "  mediaOrigin          TEXT    NOT NULL,   -- Discriminator: 'card' or 'lesson'\n" +
            "  offlineMediaSyncMod  INTEGER                       NOT NULL DEFAULT 0,\n" +
            "  PRIMARY KEY (id, mediaOrigin)\n" +
            ")",
        parameters = 0,
      ).await()
      // local_data has a text id and a required last_sync value only, with none of the mod,
      // serverMod or del columns.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS local_data (\n" +
            "    id          TEXT      PRIMARY KEY,\n" +
            "    last_sync   INTEGER   NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // On databases older than step 0, review gets its del column from that step rather than from
      // this statement.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS review (\n" +
            "    id          INTEGER         PRIMARY KEY,\n" +
            "    mod         INTEGER         NOT NULL,\n" +
            "    serverMod   INTEGER         NOT NULL,\n" +
            "    del         INTEGER         NOT NULL,\n" +
            "\n" +
            "    day         INTEGER  NOT NULL,\n" +
            "    interval    REAL   NOT NULL,\n" +
            "    factor      REAL   NOT NULL,\n" +
            "    cardId      INTEGER         NOT NULL,\n" +
            "    deckId      INTEGER         NOT NULL,\n" +
            "    duration    REAL   NOT NULL,\n" +
            "    type        INTEGER  NOT NULL,\n" +
            "    lapseIndex  INTEGER  NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // reviewHistory keeps one day, type and lang per row beside the sync columns. Step 6 creates
      // the same table on older databases.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS reviewHistory (\n" +
            "    id          INTEGER         PRIMARY KEY,\n" +
            "    mod         INTEGER         NOT NULL,\n" +
            "    serverMod   INTEGER         NOT NULL,\n" +
            "    del         INTEGER         NOT NULL,\n" +
            "\n" +
            "    day         INTEGER  NOT NULL,\n" +
            "    type        INTEGER  NOT NULL,\n" +
            "    lang        TEXT    NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // vacation follows the same AUTOINCREMENT id and sync-column layout as config and lesson,
      // and adds a start and end, a title and a factor.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS vacation (\n" +
            "    id          INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
            "    mod         INTEGER         NOT NULL,\n" +
            "    serverMod   INTEGER         NOT NULL,\n" +
            "    del         INTEGER         NOT NULL,\n" +
            "\n" +
            "    start       INTEGER  NOT NULL,\n" +
            "    end         INTEGER  NOT NULL,\n" +
            "    title       TEXT            NOT NULL,\n" +
            "    factor      REAL   NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // The UNIQUE constraint allows one row per word per day, where a word is the four columns
      // WordList keys on. prevKnownStatus is the only column here that may be NULL. Step 11
      // creates the same table.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS wordHistory (\n" +
            "    id              INTEGER                PRIMARY KEY AUTOINCREMENT,\n" +
            "    dictForm        TEXT                   NOT NULL,\n" +
            "    secondary       TEXT                   NOT NULL,\n" +
            "    partOfSpeech    TEXT                   NOT NULL,\n" +
            "    language        TEXT                   NOT NULL,\n" +
            "    mod             INTEGER                NOT NULL,\n" +
            "    serverMod       INTEGER                NOT NULL,\n" +
            "    del             INTEGER                NOT NULL,\n" +
            "    day             INTEGER                NOT NULL,\n" +
            "    knownStatus     TEXT    NOT NULL,\n" +
            "    prevKnownStatus TEXT,\n" +
            "    origin          TEXT         NOT NULL,\n" +
            "\n" +
            "    UNIQUE (dictForm, secondary, partOfSpeech, language, day)\n" +
            " )",
        parameters = 0,
      ).await()
      // The four-column key identifies a word, and step 9 matches on three of those columns when
      // it copies a known status. created and isModern come last because steps 13 and 14 append
      // them to older tables.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS WordList (\n" +
            "    dictForm     TEXT                 NOT NULL,\n" +
            "    secondary    TEXT                 NOT NULL,\n" +
            "    partOfSpeech TEXT                 NOT NULL,\n" +
            "    language     TEXT                 NOT NULL,\n" +
            "    mod          INTEGER              NOT NULL,\n" +
            "    serverMod    INTEGER              NOT NULL,\n" +
            "    del          INTEGER              NOT NULL,\n" +
            "    knownStatus  TEXT  NOT NULL,\n" +
            "    hasCard      INTEGER              NOT NULL,\n" +
            "    tracked      INTEGER              NOT NULL,\n" +
            "    created      INTEGER              NOT NULL,\n" +
            "    isModern     INTEGER              NOT NULL,\n" +
            "    PRIMARY KEY  (dictForm, secondary, partOfSpeech, language)\n" +
            ")",
        parameters = 0,
      ).await()
      // NOCASE on lang, term, reading and termAlt makes comparisons on those columns ignore the
      // case of ASCII letters, so 'Cat' and 'cat' compare equal. The two indexes below repeat that
      // collation so they can serve those comparisons.
      driver.execute(
        identifier = null,
        sql = "CREATE TABLE IF NOT EXISTS quataLioEntry (\n" +
            "    id                   INTEGER            PRIMARY KEY AUTOINCREMENT,\n" +
            "    lang                 TEXT               NOT NULL COLLATE NOCASE,\n" +
            "    type                 INTEGER            NOT NULL,\n" +
            "    term                 TEXT               NOT NULL COLLATE NOCASE,\n" +
            "    reading              TEXT               NOT NULL COLLATE NOCASE,\n" +
            "    termAlt              TEXT               NOT NULL COLLATE NOCASE,\n" +
            "    definition           TEXT               NOT NULL,\n" +
            "    frequency            INTEGER            NOT NULL,\n" +
            "    vocabularyTags       TEXT               NOT NULL,\n" +
            "    quataLioInfoId   INTEGER            NOT NULL\n" +
            ")",
        parameters = 0,
      ).await()
      // The index leads with quataLioInfoId, so only queries that constrain it can use the
      // index for lang, type and term.
      driver.execute(
        identifier = null,
        sql = "CREATE INDEX IF NOT EXISTS quataLioEntry_searchTerm\n" +
            "ON quataLioEntry (quataLioInfoId, lang COLLATE NOCASE, type, term COLLATE NOCASE)",
        parameters = 0,
      ).await()
      // This index has the same leading columns as the term index but ends with reading, so
      // lookups by reading also get an index.
      driver.execute(
        identifier = null,
        sql = "CREATE INDEX IF NOT EXISTS quataLioEntry_searchReading\n" +
            "ON quataLioEntry (quataLioInfoId, lang COLLATE NOCASE, type, reading COLLATE NOCASE)",
        parameters = 0,
      ).await()
    }

    // Runs every schema step whose version lies in [oldVersion, newVersion).
    private fun migrateBlock(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // Each step is guarded twice: oldVersion <= k skips steps the database already has, and k <
      // newVersion stops at the target. For example, migrateBlock(0, 1) runs only this step.
      // SQLite needs a non-null DEFAULT to add a NOT NULL column to a table that may hold rows,
      // and the 0 it writes is the del value that later steps read as not deleted on other tables.
      if (oldVersion <= 0) {
        // With newVersion 0 this step is skipped even though oldVersion is 0, because the range
        // [0, 0) is empty.
        if (0 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE review ADD COLUMN del INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
        }
      }
      // Step 1 creates localKeyValue with the same DDL that create uses.
      if (oldVersion <= 1) {
        if (1 < newVersion) {
          // IF NOT EXISTS makes this a no-op when the table is already present.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS localKeyValue (\n" +
                "    key         TEXT                PRIMARY KEY NOT NULL,\n" +
                "    entry       TEXT                NOT NULL\n" +
                ")",
            parameters = 0,
          ).await()
        }
      }
      // Step 2 creates both quataLio tables. A migration starting at 2 or below also runs step 3
      // whenever newVersion is above 3, so the entry table always exists before its indexes.
      if (oldVersion <= 2) {
        if (2 < newVersion) {
          // This is the same quataLioInfo definition as in create.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS quataLioInfo (\n" +
                "    id                   INTEGER            PRIMARY KEY AUTOINCREMENT,\n" +
                "    name                 TEXT               NOT NULL,\n" +
                "    description          TEXT               NOT NULL,\n" +
                "    languageSrc          TEXT               NOT NULL,\n" +
                "    url                  TEXT               NOT NULL,\n" +
                "    type                 INTEGER            NOT NULL,\n" +
                "    version              INTEGER            NOT NULL,\n" +
                "    installationFinished INTEGER NOT NULL\n" +
                ")",
            parameters = 0,
          ).await()
          // The entry table gets its NOCASE columns here. Its two indexes come only in step 3.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS quataLioEntry (\n" +
                "    id                   INTEGER            PRIMARY KEY AUTOINCREMENT,\n" +
                "    lang                 TEXT               NOT NULL COLLATE NOCASE,\n" +
                "    type                 INTEGER            NOT NULL,\n" +
                "    term                 TEXT               NOT NULL COLLATE NOCASE,\n" +
                "    reading              TEXT               NOT NULL COLLATE NOCASE,\n" +
                "    termAlt              TEXT               NOT NULL COLLATE NOCASE,\n" +
                "    definition           TEXT               NOT NULL,\n" +
                "    frequency            INTEGER            NOT NULL,\n" +
                "    vocabularyTags       TEXT               NOT NULL,\n" +
                "    quataLioInfoId   INTEGER            NOT NULL\n" +
                ")",
            parameters = 0,
          ).await()
        }
      }
      // A migration that starts at 3 assumes step 2 already created quataLioEntry. CREATE INDEX on
      // a missing table would fail this step.
      if (oldVersion <= 3) {
        if (3 < newVersion) {
          // This is the term index, created with the same definition as in create.
          driver.execute(
            identifier = null,
            sql = "CREATE INDEX IF NOT EXISTS quataLioEntry_searchTerm\n" +
                "ON quataLioEntry (quataLioInfoId, lang COLLATE NOCASE, type, term COLLATE NOCASE)",
            parameters = 0,
          ).await()
          // This is the reading index, with the same definition as in create.
          driver.execute(
            identifier = null,
            sql = "CREATE INDEX IF NOT EXISTS quataLioEntry_searchReading\n" +
                "ON quataLioEntry (quataLioInfoId, lang COLLATE NOCASE, type, reading COLLATE NOCASE)",
            parameters = 0,
          ).await()
        }
      }
      // Step 4 creates learningMaterial and lesson, adds columns to card and deck, and then copies
      // staged JSON from keyValue into learningMaterial, deck, card and lesson, in that order. The
      // ALTER statements have to run before the copies, because the copies name the new columns.
      // The deck copy has to run before the card copy, which joins on deck.learningMaterialId.
      if (oldVersion <= 4) {
        if (4 < newVersion) {
          // This version of learningMaterial lacks studyName and excludeWordStats. Steps 5 and 10
          // add them, and a migration that starts here runs both whenever newVersion is above 10.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS learningMaterial (\n" +
                "    id                  INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
                "    mod                 INTEGER             NOT NULL,\n" +
                "    serverMod           INTEGER             NOT NULL,\n" +
                "    seedMod             INTEGER         NOT NULL,\n" +
                "    seedDel             INTEGER         NOT NULL,\n" +
                "    del                 INTEGER         NOT NULL,\n" +
                "\n" +
                "    lang                TEXT            NOT NULL,\n" +
                "    type                TEXT            NOT NULL,\n" +
                "    pos                 INTEGER         NOT NULL,\n" +
                "    name                TEXT            NOT NULL,\n" +
                "    totalLessons        INTEGER         NOT NULL,\n" +
                "    totalCards          INTEGER         NOT NULL,\n" +
                "    totalTrialLessons   INTEGER         NOT NULL,\n" +
                "    totalTrialCards     INTEGER         NOT NULL,\n" +
                "    description         TEXT            NOT NULL,\n" +
                "    prerequisite        TEXT            NOT NULL,\n" +
                "    madeByRendalia        INTEGER         NOT NULL,\n" +
                "    iconSvg             TEXT            NOT NULL,\n" +
                "    iconBackgroundColor INTEGER            NOT NULL\n" +
                ")",
            parameters = 0,
          ).await()
          // lesson is created with all of its columns, matching create.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS lesson (\n" +
                "    id          INTEGER  PRIMARY KEY AUTOINCREMENT,\n" +
                "    mod         INTEGER         NOT NULL,\n" +
                "    serverMod   INTEGER         NOT NULL,\n" +
                "    seedMod     INTEGER         NOT NULL,\n" +
                "    del         INTEGER         NOT NULL,\n" +
                "    seedDel     INTEGER         NOT NULL,\n" +
                "\n" +
                "    learningMaterialId INTEGER  NOT NULL,\n" +
                "    chapter     TEXT            NOT NULL,\n" +
                "    pos         INTEGER         NOT NULL,\n" +
                "    title       TEXT            NOT NULL,\n" +
                "    content     TEXT            NOT NULL,\n" +
                "    isNew INTEGER NOT NULL DEFAULT 1,\n" +
                "    archived INTEGER NOT NULL DEFAULT 0,\n" +
                "    isSample INTEGER NOT NULL DEFAULT 0\n" +
                ")",
            parameters = 0,
          ).await()
          // Each NOT NULL column added to card has a default, because SQLite needs one to add such
          // a column to a table that may already hold rows. Existing cards get 0 in the integer
          // columns.
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN pos INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          // lessonId may be NULL and has no default, so existing cards get NULL here. Step 15
          // drops those cards at its join on lesson.
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN lessonId INTEGER",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN seedMod INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN notes TEXT NOT NULL DEFAULT \"\"",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN seedDel INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN suspended INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN isSample INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          // After this statement, card has the same eight trailing columns, in the same order, as
          // the card table in create.
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE card ADD COLUMN replacementCardId INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          // Existing decks get NULL for learningMaterialId. The deck copy below overwrites a
          // stored deck only while this column is still NULL.
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE deck ADD COLUMN learningMaterialId INTEGER",
            parameters = 0,
          ).await()
          // seedMod and seedDel default to 0, matching the same columns just added to card.
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE deck ADD COLUMN seedMod INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE deck ADD COLUMN seedDel INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE deck ADD COLUMN courseType TEXT NOT NULL DEFAULT \"\"",
            parameters = 0,
          ).await()
          // Copies every keyValue row whose key starts with 'learningMaterial_migration' into
          // learningMaterial, reading each column from the JSON in entry with json_extract. When
          // the id already exists, every other column is overwritten with the incoming value
          // through excluded. If the JSON lacks a field for a NOT NULL column, json_extract
          // returns NULL, the NOT NULL constraint fails, and the statement fails with this step.
          driver.execute(
            identifier = null,
            sql = "INSERT INTO learningMaterial(\n" +
                "    id, mod, serverMod, seedMod, seedDel, del, lang, type, pos, name, totalLessons, totalCards, totalTrialLessons, totalTrialCards, description, prerequisite, madeByRendalia, iconSvg, iconBackgroundColor\n" +
                ")\n" +
                "SELECT\n" +
                "  CAST(json_extract(entry, '\$.id') AS INTEGER) AS id,\n" +
                "  CAST(json_extract(entry, '\$.mod') AS INTEGER) AS mod,\n" +
                "  CAST(json_extract(entry, '\$.serverMod') AS INTEGER) AS serverMod,\n" +
                "  CAST(json_extract(entry, '\$.seedMod') AS INTEGER) AS seedMod,\n" +
                "  CAST(json_extract(entry, '\$.seedDel') AS INTEGER) AS seedDel,\n" +
                "  CAST(json_extract(entry, '\$.del') AS INTEGER) AS del,\n" +
                "  json_extract(entry, '\$.lang') AS lang,\n" +
                "  json_extract(entry, '\$.type') AS type,\n" +
                "  CAST(json_extract(entry, '\$.pos') AS INTEGER) AS pos,\n" +
                "  json_extract(entry, '\$.name') AS name,\n" +
                "  CAST(json_extract(entry, '\$.totalLessons') AS INTEGER) AS totalLessons,\n" +
                "  CAST(json_extract(entry, '\$.totalCards') AS INTEGER) AS totalCards,\n" +
                "  json_extract(entry, '\$.totalTrialLessons') AS totalTrialLessons,\n" +
                "  json_extract(entry, '\$.totalTrialCards') AS totalTrialCards,\n" +
                "  json_extract(entry, '\$.description') AS description,\n" +
                "  json_extract(entry, '\$.prerequisite') AS prerequisite,\n" +
                "  CAST(json_extract(entry, '\$.madeByRendalia') AS INTEGER) AS madeByRendalia,\n" +
                "  json_extract(entry, '\$.iconSvg') AS iconSvg,\n" +
                "  json_extract(entry, '\$.iconBackgroundColor') AS iconBackgroundColor\n" +
                "FROM keyValue\n" +
                "WHERE key LIKE 'learningMaterial_migration%'\n" +
                "ON CONFLICT(id) DO UPDATE SET\n" +
                "  mod = excluded.mod,\n" +
                "  serverMod = excluded.serverMod,\n" +
                "  seedMod = excluded.seedMod,\n" +
                "  seedDel = excluded.seedDel,\n" +
                "  del = excluded.del,\n" +
                "  lang = excluded.lang,\n" +
                "  type = excluded.type,\n" +
                "  pos = excluded.pos,\n" +
                "  name = excluded.name,\n" +
                "  totalLessons = excluded.totalLessons,\n" +
                "  totalCards = excluded.totalCards,\n" +
                "  totalTrialLessons = excluded.totalTrialLessons,\n" +
                "  totalTrialCards = excluded.totalTrialCards,\n" +
                "  description = excluded.description,\n" +
                "  prerequisite = excluded.prerequisite,\n" +
                "  madeByRendalia = excluded.madeByRendalia,\n" +
                "  iconSvg = excluded.iconSvg,\n" +
                "  iconBackgroundColor = excluded.iconBackgroundColor",
            parameters = 0,
          ).await()
          // Copies decks staged under 'deck_migration' keys. New ids are always inserted, but the
          // trailing WHERE limits the upsert: a stored deck is overwritten only while its
          // learningMaterialId is NULL and the incoming one is not. For example, a stored deck
          // with NULL there and JSON carrying a material id is replaced. A deck already linked to
          // a material, or incoming JSON without one, leaves the stored row as it was.
          driver.execute(
            identifier = null,
            sql = "INSERT INTO deck(\n" +
                "    id, mod, serverMod, del, lang, name, icon, lastRecalc,\n" +
                "    newBatchMax, newBatchSize, newGraduateCount,\n" +
                "    factorMon, factorTue, factorWed, factorThu, factorFri, factorSat, factorSun,\n" +
                "    retention10, retention35, retention100, retention350, retention1000,\n" +
                "    intervalFactor10, intervalFactor35, intervalFactor100, intervalFactor350, intervalFactor1000,\n" +
                "    learningMaterialId, seedMod, seedDel, courseType\n" +
                ")\n" +
                "SELECT\n" +
                "  CAST(json_extract(entry, '\$.id') AS INTEGER) AS id,\n" +
                "  CAST(json_extract(entry, '\$.mod') AS INTEGER) AS mod,\n" +
                "  CAST(json_extract(entry, '\$.serverMod') AS INTEGER) AS serverMod,\n" +
                "  CAST(json_extract(entry, '\$.del') AS INTEGER) AS del,\n" +
                "  json_extract(entry, '\$.lang') AS lang,\n" +
                "  json_extract(entry, '\$.name') AS name,\n" +
                "  json_extract(entry, '\$.icon') AS icon,\n" +
                "  json_extract(entry, '\$.lastRecalc') AS lastRecalc,\n" +
                "  CAST(json_extract(entry, '\$.newBatchMax') AS INTEGER) AS newBatchMax,\n" +
                "  CAST(json_extract(entry, '\$.newBatchSize') AS INTEGER) AS newBatchSize,\n" +
                "  CAST(json_extract(entry, '\$.newGraduateCount') AS INTEGER) AS newGraduateCount,\n" +
                "  CAST(json_extract(entry, '\$.factorMon') AS REAL) AS factorMon,\n" +
                "  CAST(json_extract(entry, '\$.factorTue') AS REAL) AS factorTue,\n" +
                "  CAST(json_extract(entry, '\$.factorWed') AS REAL) AS factorWed,\n" +
                "  CAST(json_extract(entry, '\$.factorThu') AS REAL) AS factorThu,\n" +
                "  CAST(json_extract(entry, '\$.factorFri') AS REAL) AS factorFri,\n" +
                "  CAST(json_extract(entry, '\$.factorSat') AS REAL) AS factorSat,\n" +
                "  CAST(json_extract(entry, '\$.factorSun') AS REAL) AS factorSun,\n" +
                "  CAST(json_extract(entry, '\$.retention10') AS REAL) AS retention10,\n" +
                "  CAST(json_extract(entry, '\$.retention35') AS REAL) AS retention35,\n" +
                "  CAST(json_extract(entry, '\$.retention100') AS REAL) AS retention100,\n" +
                "  CAST(json_extract(entry, '\$.retention350') AS REAL) AS retention350,\n" +
                "  CAST(json_extract(entry, '\$.retention1000') AS REAL) AS retention1000,\n" +
                "  CAST(json_extract(entry, '\$.intervalFactor10') AS REAL) AS intervalFactor10,\n" +
                "  CAST(json_extract(entry, '\$.intervalFactor35') AS REAL) AS intervalFactor35,\n" +
                "  CAST(json_extract(entry, '\$.intervalFactor100') AS REAL) AS intervalFactor100,\n" +
                "  CAST(json_extract(entry, '\$.intervalFactor350') AS REAL) AS intervalFactor350,\n" +
                "  CAST(json_extract(entry, '\$.intervalFactor1000') AS REAL) AS intervalFactor1000,\n" +
                "  CAST(json_extract(entry, '\$.learningMaterialId') AS INTEGER) AS learningMaterialId,\n" +
                "  CAST(json_extract(entry, '\$.seedMod') AS INTEGER) AS seedMod,\n" +
                "  CAST(json_extract(entry, '\$.seedDel') AS INTEGER) AS seedDel,\n" +
                "  json_extract(entry, '\$.courseType') AS courseType\n" +
                "FROM keyValue\n" +
                "WHERE key LIKE 'deck_migration%'\n" +
                "ON CONFLICT(id) DO UPDATE SET\n" +
                "  mod = excluded.mod,\n" +
                "  serverMod = excluded.serverMod,\n" +
                "  del = excluded.del,\n" +
                "  lang = excluded.lang,\n" +
                "  name = excluded.name,\n" +
                "  icon = excluded.icon,\n" +
                "  lastRecalc = excluded.lastRecalc,\n" +
                "  newBatchMax = excluded.newBatchMax,\n" +
                "  newBatchSize = excluded.newBatchSize,\n" +
                "  newGraduateCount = excluded.newGraduateCount,\n" +
                "  factorMon = excluded.factorMon,\n" +
                "  factorTue = excluded.factorTue,\n" +
                "  factorWed = excluded.factorWed,\n" +
                "  factorThu = excluded.factorThu,\n" +
                "  factorFri = excluded.factorFri,\n" +
                "  factorSat = excluded.factorSat,\n" +
                "  factorSun = excluded.factorSun,\n" +
                "  retention10 = excluded.retention10,\n" +
                "  retention35 = excluded.retention35,\n" +
                "  retention100 = excluded.retention100,\n" +
                "  retention350 = excluded.retention350,\n" +
                "  retention1000 = excluded.retention1000,\n" +
                "  intervalFactor10 = excluded.intervalFactor10,\n" +
                "  intervalFactor35 = excluded.intervalFactor35,\n" +
                "  intervalFactor100 = excluded.intervalFactor100,\n" +
                "  intervalFactor350 = excluded.intervalFactor350,\n" +
                "  intervalFactor1000 = excluded.intervalFactor1000,\n" +
                "  learningMaterialId = excluded.learningMaterialId,\n" +
                "  seedMod = excluded.seedMod,\n" +
                "  seedDel = excluded.seedDel,\n" +
                "  courseType = excluded.courseType\n" +
                "  WHERE deck.learningMaterialId IS NULL AND excluded.learningMaterialId IS NOT NULL",
            parameters = 0,
          ).await()
          // Copies cards staged under 'card_migration' keys. The join keeps only cards whose
          // deckId names a deck that has a learningMaterialId after the deck copy above. A staged
          // card with an unknown deck, or with a deck still lacking a material, is not copied, and
          // step 7 deletes its staged row when that step runs. When the card id already exists,
          // every other column is overwritten.
          driver.execute(
            identifier = null,
            sql = "INSERT INTO card(\n" +
                "    id, mod, serverMod, del, deckId, cardTypeId, created, primaryField, secondaryField, fields, words,\n" +
                "    due, balancedDue, interval, factor, lastReview, reviewCount, passCount, failCount, lapseCount, pos, lessonId, seedMod, seedDel, notes, suspended, isSample, replacementCardId\n" +
                ")\n" +
                "SELECT\n" +
                "  CAST(json_extract(entry, '\$.id') AS INTEGER) AS id,\n" +
                "  CAST(json_extract(entry, '\$.mod') AS INTEGER) AS mod,\n" +
                "  CAST(json_extract(entry, '\$.serverMod') AS INTEGER) AS serverMod,\n" +
                "  CAST(json_extract(entry, '\$.del') AS INTEGER) AS del,\n" +
                "  CAST(json_extract(entry, '\$.deckId') AS INTEGER) AS deckId,\n" +
                "  CAST(json_extract(entry, '\$.cardTypeId') AS INTEGER) AS cardTypeId,\n" +
                "  json_extract(entry, '\$.created') AS created,\n" +
                "  json_extract(entry, '\$.primaryField') AS primaryField,\n" +
                "  json_extract(entry, '\$.secondaryField') AS secondaryField,\n" +
                "  json_extract(entry, '\$.fields') AS fields,\n" +
                "  json_extract(entry, '\$.words') AS words,\n" +
                "  CAST(json_extract(entry, '\$.due') AS INTEGER) AS due,\n" +
                "  CAST(json_extract(entry, '\$.balancedDue') AS INTEGER) AS balancedDue,\n" +
                "  CAST(json_extract(entry, '\$.interval') AS REAL) AS interval,\n" +
                "  CAST(json_extract(entry, '\$.factor') AS REAL) AS factor,\n" +
                "  json_extract(entry, '\$.lastReview') AS lastReview,\n" +
                "  CAST(json_extract(entry, '\$.reviewCount') AS INTEGER) AS reviewCount,\n" +
                "  CAST(json_extract(entry, '\$.passCount') AS INTEGER) AS passCount,\n" +
                "  CAST(json_extract(entry, '\$.failCount') AS INTEGER) AS failCount,\n" +
                "  CAST(json_extract(entry, '\$.lapseCount') AS INTEGER) AS lapseCount,\n" +
                "  CAST(json_extract(entry, '\$.pos') AS INTEGER) AS pos,\n" +
                "  CAST(json_extract(entry, '\$.lessonId') AS INTEGER) AS lessonId,\n" +
                "  CAST(json_extract(entry, '\$.seedMod') AS INTEGER) AS seedMod,\n" +
                "  CAST(json_extract(entry, '\$.seedDel') AS INTEGER) AS seedDel,\n" +
                "  json_extract(entry, '\$.notes') AS notes,\n" +
                "  CAST(json_extract(entry, '\$.suspended') AS INTEGER) AS suspended,\n" +
                "  CAST(json_extract(entry, '\$.isSample') AS INTEGER) AS isSample,\n" +
                "  CAST(json_extract(entry, '\$.replacementCardId') AS INTEGER) AS replacementCardId\n" +
                "FROM keyValue\n" +
                "JOIN deck ON deck.id = CAST(json_extract(entry, '\$.deckId') AS INTEGER)\n" +
                "WHERE key LIKE 'card_migration%' AND deck.learningMaterialId IS NOT NULL\n" +
                "ON CONFLICT(id) DO UPDATE SET\n" +
                "  mod = excluded.mod,\n" +
                "  serverMod = excluded.serverMod,\n" +
                "  del = excluded.del,\n" +
                "  deckId = excluded.deckId,\n" +
                "  cardTypeId = excluded.cardTypeId,\n" +
                "  created = excluded.created,\n" +
                "  primaryField = excluded.primaryField,\n" +
                "  secondaryField = excluded.secondaryField,\n" +
                "  fields = excluded.fields,\n" +
                "  words = excluded.words,\n" +
                "  due = excluded.due,\n" +
                "  balancedDue = excluded.balancedDue,\n" +
                "  interval = excluded.interval,\n" +
                "  factor = excluded.factor,\n" +
                "  lastReview = excluded.lastReview,\n" +
                "  reviewCount = excluded.reviewCount,\n" +
                "  passCount = excluded.passCount,\n" +
                "  failCount = excluded.failCount,\n" +
                "  lapseCount = excluded.lapseCount,\n" +
                "  pos = excluded.pos,\n" +
                "  lessonId = excluded.lessonId,\n" +
                "  seedMod = excluded.seedMod,\n" +
                "  seedDel = excluded.seedDel,\n" +
                "  notes = excluded.notes,\n" +
                "  suspended = excluded.suspended,\n" +
                "  isSample = excluded.isSample,\n" +
                "  replacementCardId = excluded.replacementCardId",
            parameters = 0,
          ).await()
          // Copies lessons staged under 'lesson_migration' keys. A new id is always inserted, but
          // a stored lesson is overwritten only when the incoming isNew is 1, so a staged lesson
          // with isNew 0 never replaces one already stored. No foreign key is declared, so the
          // cards copied above may name lessonIds that only arrive here.
          driver.execute(
            identifier = null,
            sql = "INSERT INTO lesson (id, mod, serverMod, seedMod, del, seedDel, learningMaterialId, chapter, pos, title, content, isNew, archived, isSample)\n" +
                "SELECT\n" +
                "  CAST(json_extract(entry, '\$.id') AS INTEGER) AS id,\n" +
                "  CAST(json_extract(entry, '\$.mod') AS INTEGER) AS mod,\n" +
                "  CAST(json_extract(entry, '\$.serverMod') AS INTEGER) AS serverMod,\n" +
                "  CAST(json_extract(entry, '\$.seedMod') AS INTEGER) AS seedMod,\n" +
                "  CAST(json_extract(entry, '\$.del') AS INTEGER) AS del,\n" +
                "  CAST(json_extract(entry, '\$.seedDel') AS INTEGER) AS seedDel,\n" +
                "  CAST(json_extract(entry, '\$.learningMaterialId') AS INTEGER) AS learningMaterialId,\n" +
                "  json_extract(entry, '\$.chapter') AS chapter,\n" +
                "  CAST(json_extract(entry, '\$.pos') AS INTEGER) AS pos,\n" +
                "  json_extract(entry, '\$.title') AS title,\n" +
                "  json_extract(entry, '\$.content') AS content,\n" +
                "  CAST(json_extract(entry, '\$.isNew') AS INTEGER) AS isNew,\n" +
                "  CAST(json_extract(entry, '\$.archived') AS INTEGER) AS archived,\n" +
                "  CAST(json_extract(entry, '\$.isSample') AS INTEGER) AS isSample\n" +
                "FROM keyValue\n" +
                "WHERE key LIKE 'lesson_migration%'\n" +
                "ON CONFLICT(id) DO UPDATE SET\n" +
                "  mod = excluded.mod,\n" +
                "  serverMod = excluded.serverMod,\n" +
                "  seedMod = excluded.seedMod,\n" +
                "  del = excluded.del,\n" +
                "  seedDel = excluded.seedDel,\n" +
                "  learningMaterialId = excluded.learningMaterialId,\n" +
                "  chapter = excluded.chapter,\n" +
                "  pos = excluded.pos,\n" +
                "  title = excluded.title,\n" +
                "  content = excluded.content,\n" +
                "  isNew = excluded.isNew,\n" +
                "  archived = excluded.archived,\n" +
                "  isSample = excluded.isSample\n" +
                "WHERE excluded.isNew = 1",
            parameters = 0,
          ).await()
        }
      }
      // Step 5 adds studyName with a default, so the NOT NULL column can be added to a table that
      // already holds rows, including any rows step 4 just copied in.
      if (oldVersion <= 5) {
        if (5 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE learningMaterial ADD COLUMN studyName TEXT NOT NULL DEFAULT ''",
            parameters = 0,
          ).await()
        }
      }
      // Step 6 creates reviewHistory with the same definition as create.
      if (oldVersion <= 6) {
        if (6 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS reviewHistory (\n" +
                "    id          INTEGER         PRIMARY KEY,\n" +
                "    mod         INTEGER         NOT NULL,\n" +
                "    serverMod   INTEGER         NOT NULL,\n" +
                "    del         INTEGER         NOT NULL,\n" +
                "\n" +
                "    day         INTEGER  NOT NULL,\n" +
                "    type        INTEGER  NOT NULL,\n" +
                "    lang        TEXT    NOT NULL\n" +
                ")",
            parameters = 0,
          ).await()
        }
      }
      // Step 7 creates CardWordRelation and then removes the staged JSON that step 4 read.
      if (oldVersion <= 7) {
        if (7 < newVersion) {
          // The table gets the same composite key as in create, which step 15 later depends on.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS CardWordRelation (\n" +
                "    mod             INTEGER              NOT NULL,\n" +
                "    serverMod       INTEGER              NOT NULL,\n" +
                "    del             INTEGER              NOT NULL,\n" +
                "    seedMod         INTEGER              NOT NULL,\n" +
                "    seedDel         INTEGER              NOT NULL,\n" +
                "    cardId          INTEGER              NOT NULL,\n" +
                "    dictForm        TEXT                 NOT NULL,\n" +
                "    secondary       TEXT                 NOT NULL,\n" +
                "    partOfSpeech    TEXT                 NOT NULL,\n" +
                "    language        TEXT                 NOT NULL,\n" +
                "    isTargetWord    INTEGER              NOT NULL,\n" +
                "    occurrences     INTEGER              NOT NULL,\n" +
                "    PRIMARY KEY  (dictForm, secondary, partOfSpeech, language, isTargetWord, cardId)\n" +
                ")",
            parameters = 0,
          ).await()
          // The four deletes remove every staged row of the four kinds step 4 copies. In a run
          // that starts at 4 or below they come after the copies. A run that starts at 5, 6 or 7
          // deletes the staged rows without copying them.
          driver.execute(
            identifier = null,
            sql = "DELETE FROM keyValue WHERE key LIKE 'learningMaterial_migration%'",
            parameters = 0,
          ).await()
          // This removes the staged deck rows.
          driver.execute(
            identifier = null,
            sql = "DELETE FROM keyValue WHERE key LIKE 'deck_migration%'",
            parameters = 0,
          ).await()
          // This removes the staged card rows, including any that the join in step 4 skipped.
          driver.execute(
            identifier = null,
            sql = "DELETE FROM keyValue WHERE key LIKE 'card_migration%'",
            parameters = 0,
          ).await()
          // This removes the staged lesson rows, the last of the four kinds.
          driver.execute(
            identifier = null,
            sql = "DELETE FROM keyValue WHERE key LIKE 'lesson_migration%'",
            parameters = 0,
          ).await()
        }
      }
      if (oldVersion <= 9) {
        if (9 < newVersion) {
          // Copies a known status from a word's row with an empty partOfSpeech to that word's live
          // rows that have a part of speech. For example, if a live row with partOfSpeech '' is
          // marked 'KNOWN', every live row with the same dictForm, secondary and language and a
          // non-empty partOfSpeech becomes 'KNOWN'. The EXISTS clause limits the update to rows
          // the subquery can match, so knownStatus never becomes NULL. mod becomes the current
          // time in milliseconds at whole-second precision: 1700000000 seconds gives
          // 1700000000000. serverMod becomes -1.
          driver.execute(
            identifier = null,
            sql = "UPDATE WordList\n" +
                "SET\n" +
                "    knownStatus = (\n" +
                "        SELECT t2.knownStatus\n" +
                "        FROM WordList t2\n" +
                "        WHERE t2.dictForm = WordList.dictForm\n" +
                "          AND t2.secondary = WordList.secondary\n" +
                "          AND t2.language = WordList.language\n" +
                "          AND t2.partOfSpeech = ''\n" +
                "          AND t2.del = 0\n" +
                "          AND t2.knownStatus = 'KNOWN'\n" +
                "        LIMIT 1\n" +
                "    ),\n" +
                "    mod = (strftime('%s', 'now') * 1000),\n" +
                "    serverMod = -1\n" +
                "WHERE del = 0\n" +
                "  AND partOfSpeech != ''\n" +
                "  AND EXISTS (\n" +
                "    SELECT 1\n" +
                "    FROM WordList t2\n" +
                "    WHERE t2.dictForm = WordList.dictForm\n" +
                "      AND t2.secondary = WordList.secondary\n" +
                "      AND t2.language = WordList.language\n" +
                "      AND t2.partOfSpeech = ''\n" +
                "      AND t2.del = 0\n" +
                "      AND t2.knownStatus = 'KNOWN'\n" +
                "  )",
            parameters = 0,
          ).await()
        }
      }
      // Step 10 adds excludeWordStats with a default of 0, so learning materials that already
      // exist read 0.
      if (oldVersion <= 10) {
        if (10 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE learningMaterial\n" +
                "ADD COLUMN excludeWordStats INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
        }
      }
      // Step 11 creates wordHistory with its one-row-per-word-per-day constraint, matching create.
      if (oldVersion <= 11) {
        if (11 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS wordHistory (\n" +
                "    id              INTEGER                PRIMARY KEY AUTOINCREMENT,\n" +
                "    dictForm        TEXT                   NOT NULL,\n" +
                "    secondary       TEXT                   NOT NULL,\n" +
                "    partOfSpeech    TEXT                   NOT NULL,\n" +
                "    language        TEXT                   NOT NULL,\n" +
                "    mod             INTEGER                NOT NULL,\n" +
                "    serverMod       INTEGER                NOT NULL,\n" +
                "    del             INTEGER                NOT NULL,\n" +
                "    day             INTEGER                NOT NULL,\n" +
                "    knownStatus     TEXT    NOT NULL,\n" +
                "    prevKnownStatus TEXT,\n" +
                "    origin          TEXT         NOT NULL,\n" +
                "\n" +
                "    UNIQUE (dictForm, secondary, partOfSpeech, language, day)\n" +
                " )",
            parameters = 0,
          ).await()
        }
      }
      // Step 12 creates localOfflineMediaSync with the (id, mediaOrigin) key, matching create.
      if (oldVersion <= 12) {
        if (12 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS localOfflineMediaSync (\n" +
                "  id                   INTEGER                       NOT NULL,\n" +
                "  mediaOrigin          TEXT    NOT NULL,   -- Discriminator: 'card' or 'lesson'\n" +
                "  offlineMediaSyncMod  INTEGER                       NOT NULL DEFAULT 0,\n" +
                "  PRIMARY KEY (id, mediaOrigin)\n" +
                ")",
            parameters = 0,
          ).await()
        }
      }
      // Step 13 appends created to WordList. Every row present before this step reads created = 0.
      if (oldVersion <= 13) {
        if (13 < newVersion) {
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE WordList\n" +
                "ADD COLUMN created INTEGER NOT NULL DEFAULT 0",
            parameters = 0,
          ).await()
        }
      }
      // Step 14 appends isModern and then sets it from each row's partOfSpeech and language.
      if (oldVersion <= 14) {
        if (14 < newVersion) {
          // The default gives every existing row isModern 1 before the update below narrows that.
          driver.execute(
            identifier = null,
            sql = "ALTER TABLE WordList\n" +
                "ADD COLUMN isModern NOT NULL DEFAULT 1",
            parameters = 0,
          ).await()
          // Rows with an empty partOfSpeech outside 'ja' are set to 0. For example, an 'en' row
          // with partOfSpeech '' ends at 0, while 'ja' rows and rows that have a part of speech
          // stay at 1.
          driver.execute(
            identifier = null,
            sql = "UPDATE WordList\n" +
                "SET isModern = 0\n" +
                "WHERE partOfSpeech = ''\n" +
                "AND language != 'ja'",
            parameters = 0,
          ).await()
        }
      }
      // This step touches only live target-word relations on cards whose lesson belongs to one
      // learning material id. Each relation is either soft-deleted or turned into a non-target
      // relation. Because the primary key of CardWordRelation includes isTargetWord, flipping a
      // row to 0 while a non-target row for the same word and card exists would collide on that
      // key. Rows with such a twin, live or soft-deleted, are therefore marked deleted instead.
      if (oldVersion <= 15) {
        if (15 < newVersion) {
          // targetRelations is scratch space for this step only. It fixes the chosen rows, and
          // each row's decision, before either update runs, so the two updates below act on
          // exactly the rows picked here.
          driver.execute(
            identifier = null,
            sql = "CREATE TABLE IF NOT EXISTS targetRelations (\n" +
                "  rowId INTEGER PRIMARY KEY,\n" +
                "  hasConflict INTEGER NOT NULL\n" +
                ")",
            parameters = 0,
          ).await()
          // For each live target relation on a card whose lesson has this one fixed
          // learningMaterialId, this records the relation's rowid and whether a non-target twin
          // exists. EXISTS yields 0 or 1. CardWordRelation has a composite key and is not declared
          // WITHOUT ROWID, so rowid still identifies each row. SQLite table names ignore case, so
          // cardWordRelation names the same table. Cards whose lessonId is NULL or names no lesson
          // drop out at the join.
          driver.execute(
            identifier = null,
            sql = "INSERT INTO targetRelations (rowId, hasConflict)\n" +
                "SELECT\n" +
                "  cwr.rowid,\n" +
                "  EXISTS (\n" +
                "    SELECT 1\n" +
                "    FROM cardWordRelation AS existingCwr\n" +
                "    WHERE existingCwr.dictForm = cwr.dictForm\n" +
                "      AND existingCwr.secondary = cwr.secondary\n" +
                "      AND existingCwr.partOfSpeech = cwr.partOfSpeech\n" +
                "      AND existingCwr.language = cwr.language\n" +
                "      AND existingCwr.cardId = cwr.cardId\n" +
                "      AND existingCwr.isTargetWord = 0\n" +
                "  ) AS hasConflict\n" +
                "FROM cardWordRelation cwr\n" +
                "JOIN card c ON c.id = cwr.cardId\n" +
                "JOIN lesson l ON l.id = c.lessonId\n" +
                "WHERE l.learningMaterialId = 20808225382968 -- Japanese Kanji Academy - Level 1\n" +
                "  AND cwr.isTargetWord = 1\n" +
                "  AND cwr.del = 0",
            parameters = 0,
          ).await()
          // Rows with a twin are soft-deleted. del takes the current time in milliseconds, which
          // makes it non-zero, so the del = 0 filters no longer treat the row as live. mod and
          // serverMod are stamped the same way as in step 9.
          driver.execute(
            identifier = null,
            sql = "UPDATE cardWordRelation\n" +
                "SET\n" +
                "  del = strftime('%s', 'now') * 1000,\n" +
                "  mod = strftime('%s', 'now') * 1000,\n" +
                "  serverMod = -1\n" +
                "WHERE rowid IN (\n" +
                "  SELECT r.rowId\n" +
                "  FROM targetRelations r\n" +
                "  WHERE r.hasConflict = 1\n" +
                ")",
            parameters = 0,
          ).await()
          // Rows without a non-target twin keep their data and only lose the target flag.
          driver.execute(
            identifier = null,
            sql = "UPDATE cardWordRelation\n" +
                "SET\n" +
                "  isTargetWord = 0,\n" +
                "  mod = strftime('%s', 'now') * 1000,\n" +
                "  serverMod = -1\n" +
                "WHERE rowid IN (\n" +
                "  SELECT r.rowId\n" +
                "  FROM targetRelations r\n" +
                "  WHERE r.hasConflict = 0\n" +
                ")",
            parameters = 0,
          ).await()
          // Dropping the scratch table leaves a schema with no targetRelations table, matching
          // what create builds.
          driver.execute(
            identifier = null,
            sql = "DROP TABLE targetRelations",
            parameters = 0,
          ).await()
        }
      }
      // Step 16 is the last step, which is why version reports 17.
      if (oldVersion <= 16) {
        if (16 < newVersion) {
          // Every 'ja' row gets isModern 1, whatever its partOfSpeech. In SQLite, == means the
          // same as =.
          driver.execute(
            identifier = null,
            sql = "UPDATE WordList\n" +
                "SET isModern = 1\n" +
                "WHERE language == 'ja'",
            parameters = 0,
          ).await()
        }
      }
    }

    /**
     * Runs the schema steps with AfterVersion callbacks in between. Example: with oldVersion 10,
     * newVersion 17 and one callback at 12, migrateBlock(10, 13) runs steps 10 to 12, the callback
     * runs, lastVersion becomes 13, and migrateBlock(13, 17) runs steps 13 to 16.
     */
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.AsyncValue<Unit> = QueryResult.AsyncValue {
      // lastVersion is the first step that has not yet run. Each migrateBlock call starts from it,
      // so no step runs twice.
      var lastVersion = oldVersion

      // Callbacks whose afterVersion lies outside [oldVersion, newVersion) are dropped. Sorting
      // runs the rest in version order, whatever order they were passed in. If two callbacks share
      // an afterVersion, both run, and the second one's migrateBlock covers an empty range and
      // executes nothing.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
          migrateBlock(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1).await()
          // The callback gets the raw driver and runs before any later schema step.
          callback.block(driver)
          // The next block resumes just past the callback's version.
          lastVersion = callback.afterVersion + 1
        }

      // Runs whatever is left after the last callback. With no callbacks this is a single
      // migrateBlock(oldVersion, newVersion). When lastVersion already equals newVersion, no steps
      // remain.
      if (lastVersion < newVersion) {
        migrateBlock(driver, lastVersion, newVersion).await()
      }
    }
  }

  /**
   * Each query object here is built once, when the database object is constructed, over the driver
   * given to the constructor. Callers get the same instance for the life of this object.
   */
  override val lessonDao: CardQueries = CardQueries(driver)

  override val srsDao: CardTypeQueries = CardTypeQueries(driver)

  override val mediaFileDao: CardWordRelationQueries = CardWordRelationQueries(driver)

  override val cardDao: ConfigQueries = ConfigQueries(driver)

  override val wordDao: WordDao = WordDao(driver)

  override val tagDao: WordListQueries2 = WordListQueries2(driver)

  override val preferenceDao: KeyValueQueries = KeyValueQueries(driver)

  override val deckDao: QuataLioInfoQueries = QuataLioInfoQueries(driver)

  override val dictionaryDao: LearningMaterialQueries = LearningMaterialQueries(driver)

  override val mediaDao: MediaDao = MediaDao(driver)

  override val settingsDao: LocalKeyValueQueries = LocalKeyValueQueries(driver)

  /**
   * This query object is built with the MediaOriginHolder adapter. It is private and overrides
   * nothing, so it is not one of the properties exposed through Database.
   */
  private val localOfflineMediaSyncQueries: OfflineMediaSyncQueries =
      OfflineMediaSyncQueries(driver, localOfflineMediaSyncAdapter)

  override val offlineDao: LocalDataQueries = LocalDataQueries(driver)

  /**
   * materialDao is typed as CardDao from the qh package. It is built over the shared driver
   * without an adapter.
   */
  override val materialDao: CardDao = CardDao(driver)

  override val characterDao: ReviewHistoryQueries = ReviewHistoryQueries(driver)

  override val wordListDao: VacationQueries = VacationQueries(driver)

  /**
   * wordHistoryDao keeps the WordHistoryAdapters it was given. It is one of the three query
   * objects here that take an adapter.
   */
  override val wordHistoryDao: WordHistoryQueries = WordHistoryQueries(driver, wordHistoryAdapter)

  /**
   * statDao is built with the constructor parameter WordListAdapter, of type
   * WordRecord.KnownStatusAdapter. It keeps whatever adapter the caller supplied.
   */
  override val statDao: WordListQueries = WordListQueries(driver, WordListAdapter)

  /**
   * syncDao is built over the shared driver with no adapter, like the other query objects except
   * the three that take one.
   */
  override val syncDao: QuataLioEntryQueries = QuataLioEntryQueries(driver)
}
