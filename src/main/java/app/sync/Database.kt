/*
 * Defines the database contract as a suspending transacter that exposes a set of generated query
 * objects as properties. A companion object builds it. The companion's Schema and invoke both
 * delegate to AppDatabaseImpl. Callers therefore create the database from a driver and three
 * column adapters, and get that implementation back typed as this interface.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.db.AppDatabaseImpl
import qh.CardDao

/**
 * Extending SuspendingTransacter lets callers run the query objects below inside suspending
 * transactions.
 */
interface Database :
    SuspendingTransacter {

    val wordHistoryDao: WordHistoryQueries

    val offlineDao: LocalDataQueries

    val wordDao: WordDao

    val statDao: WordListQueries

    val tagDao: WordListQueries2

    val deckDao: QuataLioInfoQueries

    val cardDao: ConfigQueries

    val lessonDao: CardQueries

    val srsDao: CardTypeQueries

    val materialDao: CardDao

    val wordListDao: VacationQueries

    val mediaFileDao: CardWordRelationQueries

    val characterDao: ReviewHistoryQueries

    val mediaDao: MediaDao

    val dictionaryDao: LearningMaterialQueries

    val preferenceDao: KeyValueQueries

    val settingsDao: LocalKeyValueQueries

    val syncDao: QuataLioEntryQueries

    companion object {
        /**
         * Both the schema and the instance come from AppDatabaseImpl, the generated
         * implementation.
         */
        val Schema: SqlSchema<QueryResult.AsyncValue<Unit>>
            get() = AppDatabaseImpl.Schema

        /**
         * The adapters are forwarded positionally, so their order here must match
         * AppDatabaseImpl's constructor.
         */
        operator fun invoke(
            driver: SqlDriver,
            WordListAdapter: WordRecord.KnownStatusAdapter,
            localOfflineMediaSyncAdapter: MediaOriginHolder,
            wordHistoryAdapter: WordHistory.WordHistoryAdapters
        ): Database {
            return AppDatabaseImpl(
                driver,
                WordListAdapter,
                localOfflineMediaSyncAdapter,
                wordHistoryAdapter
            )
        }
    }
}
