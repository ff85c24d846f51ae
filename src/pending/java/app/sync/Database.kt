package app.sync

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.db.DatabaseFactory

/**
 * Extending SuspendingTransacter lets callers group calls to several of these DAOs in one
 * suspending transaction, as markPushed does.
 */
interface Database :
    SuspendingTransacter {

    val wordHistoryDao: WordHistoryCollector

    val offlineDao: LocalDataCollector

    val wordDao: WordDao

    val statDao: WordListCollector

    val tagDao: WordListCollector2

    val deckDao: QuataLioInfoCollector

    val cardDao: ConfigCollector

    val lessonDao: CardCollector

    val srsDao: CardTypeCollector

    val materialDao: ReviewCollector

    val wordListDao: VacationCollector

    val mediaFileDao: CardWordRelationCollector

    val characterDao: ReviewHistoryCollector

    val mediaDao: MediaDao

    val dictionaryDao: LearningMaterialCollector

    val preferenceDao: KeyValueCollector

    val settingsDao: LocalKeyValueCollector

    val syncDao: QuataLioEntryCollector

    companion object {
        /**
         * Both the schema and the instance come from DatabaseFactory, keyed on the Database class
         * itself.
         */
        val schema: SqlSchema<QueryResult.AsyncValue<Unit>>
            get() = DatabaseFactory.schema(Database::class)

        /**
         * The three column adapters are forwarded to the factory unchanged, in the order received.
         */
        fun createDatabase(
            driver: SqlDriver,
            WordListAdapter: KnownStatus.KnownStatusAdapter,
            localOfflineMediaSyncAdapter: LocalOfflineMediaSync.LocalOfflineMediaSyncAdapter,
            wordHistoryAdapter: WordHistory.WordHistoryAdapter
        ): Database {
            return DatabaseFactory.create(
                Database::class,
                driver,
                WordListAdapter,
                localOfflineMediaSyncAdapter,
                wordHistoryAdapter
            )
        }
    }
}
