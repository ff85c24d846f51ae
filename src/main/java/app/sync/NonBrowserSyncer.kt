/*
 * Applies an incoming SyncObject to the local database. Cards, card-word relations, words and
 * lessons are written in that order inside one transaction block. Items flagged isSeed are skipped
 * for cards, relations and lessons. Words are saved with no seed check.
 */
package app.sync

import co.touchlab.kermit.Logger

object NonBrowserSyncer {

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Syncer - nonBrowser:")

    suspend fun syncAll(
        sync: SyncObject,
        cardManager: CardManager,
        cardWordRelationMgr: CardWordRelationMgr,
        cardUpdater: CardUpdater,
        coreDatabase: CoreDatabase
    ) {
        // The database is not awaited or touched at all when the sync reports an empty review.
        if (sync.isEmptyReview()) {
            return
        }
        coreDatabase.awaitDatabaseReady().apply {
            // Placing every write in one transaction block keeps a sync from being applied piece
            // by piece through separate statements.
            transaction {
                sync.cards.forEach {
                    if (!it.isSeed) {
                        cardManager.saveCard(it)
                    }
                }
                sync.cardWordRelations.forEach {
                    if (!it.isSeed) {
                        cardWordRelationMgr.insertRelation(it)
                    }
                }
                // Unlike the other collections, words are not filtered by isSeed.
                sync.words.forEach {
                    cardUpdater.saveWord(it)
                }
                sync.lessons.forEach {
                    if (!it.isSeed) {
                        // The three Boolean flags are stored as 1L or 0L, since insertLessons
                        // takes Long values for them.
                        coreDatabase.awaitDatabaseReady().mediaDao.insertLessons(
                            id = it.id,
                            mod = it.mod,
                            serverMod = it.serverMod,
                            seedMod = it.seedMod,
                            del = it.del,
                            seedDel = it.seedDel,
                            learningMaterialId = it.learningMaterialId,
                            chapter = it.chapter,
                            pos = it.pos,
                            title = it.title,
                            content = it.content,
                            isNew = if (it.isNew) 1L else 0L,
                            archived = if (it.archived) 1L else 0L,
                            isSample = if (it.isSample) 1L else 0L
                        )
                    }
                }
            }
        }
    }
}
