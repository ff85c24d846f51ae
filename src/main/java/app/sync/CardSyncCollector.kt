/*
 * Writes, inside a database transaction, the words each card of a push task contains. Cards in
 * owner.infos are matched by index to the word lists in oldWords and newWords, and every word is
 * stored through relate, the old ones with isNew false and then the new ones with isNew true.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import app.sync.CardManager.CardPushTask

class CardSyncCollector(
    private val owner: CardPushTask,
    private val oldWords: List<List<WordToken>>,
    private val newWords: List<List<WordToken>>
) : suspend (SuspendingTransactionWithoutReturn) -> Unit {

    override suspend fun invoke(scope: SuspendingTransactionWithoutReturn) {
        for ((cardIndex, card) in owner.infos.withIndex()) {
            // getOrElse turns a missing index into no words, so either list may be shorter than
            // infos.
            for (oldWord in oldWords.getOrElse(cardIndex) { emptyList() }) {
                relate(card, oldWord, isNew = false)
            }
            for (newWord in newWords.getOrElse(cardIndex) { emptyList() }) {
                relate(card, newWord, isNew = true)
            }
        }
    }

    // Stores the link between a card and one of its words, tagged with the deck's language.
    private suspend fun relate(card: CardInfo, word: WordToken, isNew: Boolean) {
        val dao = owner.database.getCardWordRelationMgr()
        // Throws if the card has no id.
        val cardId = card.id!!
        val dictForm = word.dictForm
        val secondaryForm = word.secondary
        val partOfSpeech = word.partOfSpeech
        val buildCardInfo = owner.database.getReviewScheduler2()
        val language = buildCardInfo.buildCardInfo(card.deckId).lang
        dao.updateCardWords(
            cardId,
            dictForm,
            secondaryForm,
            partOfSpeech,
            language,
            isNew,
            word.occurrences.toLong()
        )
    }
}
