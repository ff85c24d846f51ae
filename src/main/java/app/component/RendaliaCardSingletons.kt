/*
 * Exposes the empty RendaliaCardLambda content through getLambda1, so every caller gets one shared
 * instance.
 */
package app.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object RendaliaCardSingletons {
    private val lambda1: @Composable ColumnScope.() -> Unit = RendaliaCardLambda

    fun getLambda1(): @Composable ColumnScope.() -> Unit = lambda1
}
