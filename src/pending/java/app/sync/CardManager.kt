package app.sync

import kotlinx.coroutines.coroutineScope
import app.cash.sqldelight.async.coroutines.awaitAsOne

/** Card operations and the undoable commands that change cards. */
class CardManager {

    private val sentenceWordsLoader = ::getSentenceWordsForInfos

    private val targetWordsLoader = ::getTargetWordsForInfos

    /** Saves the given infos one after another. */
    suspend fun saveInfos(infos: List<WordInfo>) = coroutineScope {
        // Saves run in list order, each finishing before the next; an exception stops the loop,
        // leaving earlier infos saved and later ones unsaved.
        for (info in infos) {
            saveInfo(info)
        }
    }

    class ReorderCardsCommand : UndoManager.Action() {

        /** Writes each card's position from [positions], matched to [cardIds] by index. */
        private suspend fun writePositions(positions: List<Long>, deckId: Long) {
            database.await().transaction {
                // zip stops at the shorter list, so extra ids or extra positions are silently
                // skipped. Each pair is (cardId, position).
                for (pair in cardIds.zip(positions)) {
                    database.await().cardQueries.updatePosition(deckId, pair.second, pair.first)
                }
            }
        }
    }

    class RemoveCardsCommand : UndoManager.Action() {

        private suspend fun removeCards() {
            // Card and entry are marked together in one transaction per call, so they change in
            // step.
            database.await().transaction {
                for (cardId in cardIds) {
                    database.await().cardQueries.markRemoved(session.userId, cardId)
                    database.await().entryQueries.markRemoved(session.userId, cardId)
                }
            }
        }

        private suspend fun restoreCards() {
            database.await().transaction {
                // Restoring takes no user id, unlike removal.
                for (cardId in cardIds) {
                    database.await().cardQueries.unmarkRemoved(cardId)
                    database.await().entryQueries.unmarkRemoved(cardId)
                }
            }
        }
    }

    class MoveCardCommand : UndoManager.Action() {

        private suspend fun writeCard(targetId: Long) {
            database.await().transactionWithResult {
                // The note moves only when linkedId is set, inside the same transaction as the
                // card update.
                linkedId?.let { database.await().noteQueries.move(targetId, it) }
                // Rebuilds the old card under the new target, keeping the version currently stored.
                val card = Card(
                    oldCard.id,
                    targetId,
                    database.await().cardQueries.selectById(oldCard.id).awaitAsOne().version,
                    oldCard.createdAt,
                    oldCard.updatedAt,
                    oldCard.dueAt,
                    oldCard.lastReviewedAt,
                    oldCard.front,
                    oldCard.back,
                    oldCard.hint,
                    oldCard.extra,
                    oldCard.introducedAt,
                    oldCard.introducedAt,
                    oldCard.stability,
                    oldCard.difficulty,
                    oldCard.elapsedDays,
                    oldCard.scheduledDays,
                    oldCard.reps,
                    oldCard.lapses,
                    oldCard.state,
                    oldCard.step,
                    oldCard.suspendedUntil,
                    oldCard.flags,
                    oldCard.tags,
                    oldCard.sourceId,
                    oldCard.sortIndex,
                    oldCard.groupIndex,
                    oldCard.ordinal,
                )
                database.await().cardQueries.update(card)
            }
        }
    }
}
