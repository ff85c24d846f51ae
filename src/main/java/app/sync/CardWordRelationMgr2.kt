/*
 * Writes card-word relations to the database through CardWordRelationMgr.updateCardWords.
 * insertRelationsForCard writes already prepared relation records, all inside one transaction.
 * insertMissingRelations fetches the secondary and primary words for a batch of cards in two bulk
 * calls. It then matches each card to its words by list index and writes them in a separate
 * transaction per card.
 */
package app.sync

import co.touchlab.kermit.Logger

private val LOG = Logger(CoreScope.loggerConfig(), "Core - CardWordRelationMgr - NonBrowser:")

suspend fun CardWordRelationMgr.insertRelationsForCard(
        db: CoreDatabase, all: List<SerializableCardWordRelation>) {
    // Every record in the list goes through a single transaction, opened only once the database
    // reports ready.
    db.awaitDatabaseReady().transaction {
        all.forEach { rp ->
            updateCardWords(
                    rp.cardId,
                    rp.dictForm,
                    rp.secondary,
                    rp.partOfSpeech,
                    rp.language,
                    rp.isTargetWord,
                    rp.occurrences,
                    false,
            )
        }
    }
}

/**
 * Returns the same list it is given.
 */
fun asCardList(cards: List<Card>) = cards

suspend fun insertMissingRelations(
        all: List<Card>,
        cm: CardManager,
        mgr: CardWordRelationMgr,
        db: CoreDatabase) {
    
    // The ids keep the order of all, so index i in both fetched results refers to card i.
    val cardIds = all.map{ it.id }
        
    val allSecondaryWords = cm.fetchSecondaryCards(cardIds)
    val allTargetWords = cm.fetchPrimaryCards(cardIds)
    

    all.forEachIndexed { i, card ->
        LOG.v { "Inserting missing card-word relations of card number $i out of ${all.size}. Current card: ${card.id}" }
        // If a fetch returns fewer lists than there are cards, the extra cards get an empty word
        // list, and only the language lookup runs for them.
        val secondaryWords = allSecondaryWords.getOrElse(i) { emptyList() }
        val targetWords = allTargetWords.getOrElse(i) { emptyList() }
        db.awaitDatabaseReady().transaction {
            // The card's language is looked up inside the same transaction as the inserts
            val lang = mgr.getLanguageForCard(card.id)
            secondaryWords.forEach { word ->
                mgr.updateCardWords(
                        card.id,
                        word.dictForm,
                        word.secondary,
                        word.partOfSpeech,
                        lang,
                        true,
                        word.occurrences.toLong(),
                        false,
                )
            }
            targetWords.forEach { word ->
                mgr.updateCardWords(
                        card.id,
                        word.dictForm,
                        word.secondary,
                        word.partOfSpeech,
                        lang,
                        false,
                        word.occurrences.toLong(),
                        false,
                )
            }
        }
    }
}
