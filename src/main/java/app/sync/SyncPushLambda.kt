/*
 * Builds a transaction body that marks every entity of a pushed SyncObject as synced in its local
 * table. Each step awaits the core database, then hands one collection's ids or keys to the
 * matching query object. Card-word relations and words are marked one row at a time, because each
 * is identified by several columns rather than a single id. The returned lambda does nothing until
 * a suspending transaction runs it, so its updates are meant to run together inside that
 * transaction.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

/** Transaction body that marks every entry of [syncObject] as pushed to the server. */
internal fun Syncer.markPushed(
    syncObject: SyncObject,
): suspend SuspendingTransactionWithoutReturn.() -> Unit = {
  getCoreDatabase()
      .awaitDatabaseReady()
      .wordDao
      .markIdsSynced(syncObject.decks.map(SerializableDeck::id))

  getCoreDatabase()
      .awaitDatabaseReady()
      .srsDao
      .markUploaded(syncObject.cardTypes.map(SerializableCardType::id))

  getCoreDatabase()
      .awaitDatabaseReady()
      .lessonDao
      .clearServerMod(syncObject.cards.map(SerializableCard::id))

  syncObject.cardWordRelations.forEach {
    // isTargetWord is turned into 1L or 0L because the query takes this flag as a Long value.
    getCoreDatabase()
        .awaitDatabaseReady()
        .mediaFileDao
        .markUploaded(it.dictForm, it.language, it.secondary, it.partOfSpeech, if (it.isTargetWord) 1L else 0L)
  }

  getCoreDatabase()
      .awaitDatabaseReady()
      .wordListDao
      .markUploaded(syncObject.vacations.map(SerializableVacation::id))

  getCoreDatabase()
      .awaitDatabaseReady()
      .materialDao
      .markIdsUploaded(syncObject.reviews.map(SerializableReview::id))

  syncObject.words.forEach {
    // Words are also marked one at a time, passing each word's serverMod together with its
    // dictForm, secondary, partOfSpeech and language.
    getCoreDatabase()
        .awaitDatabaseReady()
        .statDao
        .markSynced(it.dictForm, it.serverMod, it.secondary, it.partOfSpeech, it.language)
  }

  getCoreDatabase()
      .awaitDatabaseReady()
      .preferenceDao
      .markUploaded(syncObject.keyValue.map(SerializableKeyValue::key))

  getCoreDatabase()
      .awaitDatabaseReady()
      .dictionaryDao
      .markServerModSynced(syncObject.learningMaterials.map { it.id })

  getCoreDatabase()
      .awaitDatabaseReady()
      .mediaDao
      .clearServerMod(syncObject.lessons.map { it.id })

  getCoreDatabase()
      .awaitDatabaseReady()
      .characterDao
      .markUploaded(syncObject.reviewHistory.map { it.id })

  getCoreDatabase()
      .awaitDatabaseReady()
      .wordHistoryDao
      .markAsSynced(syncObject.wordHistory.map { it.id })
}
