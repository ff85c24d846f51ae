package app.dialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xm.a0_2

class DismissCollector(
    private val coroutineScope: CoroutineScope,
    private val onDismissFlow: a0_2<Any>,
) {
    /**
     * Launches in the given scope, so a cancelled scope sends nothing.
     */
    fun observeDismiss() {
        coroutineScope.launch { onDismissFlow.b(Any()) }
    }
}
