package app.resources

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * The state of the SRS home's bottom sheet: the level it is at, and a Deferred that completes once
 * the last move has settled (awaitable()).
 */
class TrackSource(initialValue: SheetValue = SheetValue.Hidden) {
    var currentValue by mutableStateOf(initialValue)
        private set
    private var settled = CompletableDeferred(Unit)

    /** Moves the sheet to [target]; a move already waited on settles first. */
    fun moveTo(target: SheetValue) {
        val move = CompletableDeferred<Unit>()
        settled = move
        currentValue = target
        move.complete(Unit)
    }

    fun awaitable(): Deferred<Unit> = settled
}
