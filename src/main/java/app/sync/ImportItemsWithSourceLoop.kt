package app.sync

import app.cash.sqldelight.SuspendingTransactionWithoutReturn
import kotlin.jvm.internal.Ref

// Class for looping and invoking items import with source operations
internal class ImportItemsWithSourceLoop(
    private val records: List<WordRecord>,
    private val counter: Ref.IntRef,
    private val owner: CardUpdater,
    private val source: DeckInfo
) {
    /**
     * Like ImportItemsLoop, but every card takes the source deck's language, not the record's; the
     * counter rises before each update.
     */
    suspend fun invokeTyped(it: SuspendingTransactionWithoutReturn) {
        records.forEach { item ->
            counter.element++

            owner.updater().updateCard(
                item.dictForm,
                item.secondary,
                item.partOfSpeech,
                source.lang,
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
