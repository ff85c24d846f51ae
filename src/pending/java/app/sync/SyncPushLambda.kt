package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

/** Transaction body that marks every entry of [syncObject] as pushed to the server. */
internal fun Syncer.markPushed(
    syncObject: SyncObject,
): suspend SuspendingTransactionWithoutReturn.() -> Unit = {
  database()
      .awaitDatabaseReady()
      .wordListDao
      .markUploaded(syncObject.decks.map(SerializableDeck::id))

  database()
      .awaitDatabaseReady()
      .syncDao
      .markUploaded(syncObject.cardTypes.map(SerializableCardType::id))

  database()
      .awaitDatabaseReady()
      .statDao
      .clearServerMod(syncObject.cards.map(SerializableCard::id))

  syncObject.cardWordRelations.forEach {
    // Each relation is marked in its own call, matched on its key fields; isTargetWord is passed
    // as 1L or 0L rather than a Boolean.
    database()
        .awaitDatabaseReady()
        .settingsDao
        .markUploaded(it.dictForm, it.language, it.secondary, it.partOfSpeech, if (it.isTargetWord) 1L else 0L)
  }

  database()
      .awaitDatabaseReady()
      .materialDao
      .markUploaded(syncObject.vacations.map(SerializableVacation::id))

  database()
      .awaitDatabaseReady()
      .wordDao
      .markIdsUploaded(syncObject.reviews.map(SerializableReview::id))

  syncObject.words.forEach {
    // Words are also marked one at a time, passing each word's serverMod together with its
    // dictForm, secondary and partOfSpeech.
    database()
        .awaitDatabaseReady()
        .lessonDao
        .markSynced(it.dictForm, it.serverMod, it.secondary, it.partOfSpeech)
  }

  database()
      .awaitDatabaseReady()
      .mediaFileDao
      .markUploaded(syncObject.keyValue.map(SerializableKeyValue::key))

  database()
      .awaitDatabaseReady()
      .mediaDao
      .markServerModSynced(syncObject.learningMaterials.map { it.id })

  database()
      .awaitDatabaseReady()
      .deckDao
      .markUploaded(syncObject.lessons.map { it.id })

  database()
      .awaitDatabaseReady()
      .characterDao
      .markUploaded(syncObject.reviewHistory.map { it.id })

  database()
      .awaitDatabaseReady()
      .wordHistoryDao
      .markAsSynced(syncObject.wordHistory.map { it.id })
}
