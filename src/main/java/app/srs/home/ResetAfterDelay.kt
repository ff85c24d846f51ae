/*
 * Waits five seconds, then sets visibleState to true; if the coroutine is cancelled during the
 * delay, the flag stays unchanged.
 */
package app.srs.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ResetAfterDelay(
    private val visibleState: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(5000L)
        setVisibleFlagPublic(visibleState, true)
    }
}
