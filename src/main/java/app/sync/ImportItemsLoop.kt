/*
 * Marks each record as a known card of study origin through owner, and counts each one in a
 * counter shared with the caller.
 */
package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import kotlin.jvm.internal.Ref

// Class for looping and invoking items import operations
internal class ImportItemsLoop(
    private val records: List<WordRecord>,
    private val counter: Ref.IntRef,
    private val owner: CardUpdater
) {
    suspend fun invokeTyped(it: SuspendingTransactionWithoutReturn) {
        // The counter rises before each update, so it also counts a record whose update throws.
        // The flag is true only when tracked is positive.
        records.forEach { item ->
            counter.element++

            owner.updater().updateCard(
                item.dictForm,
                item.secondary,
                item.partOfSpeech,
                item.language,
                KnownStatus.KNOWN,
                Origin.STUDY,
                true,
                item.tracked > 0,
            )
        }
    }
}

// The word-status manager that does the update.
private fun CardUpdater.updater() = this
