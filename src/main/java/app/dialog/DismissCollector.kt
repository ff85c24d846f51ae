/*
 * Each observeDismiss call launches a coroutine in the held scope that emits a fresh marker object
 * to the dismiss flow.
 */
package app.dialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow

class DismissCollector(
    private val coroutineScope: CoroutineScope,
    private val onDismissFlow: MutableSharedFlow<Any>,
) {
    fun observeDismiss() {
        coroutineScope.launch { onDismissFlow.emit(Any()) }
    }
}
