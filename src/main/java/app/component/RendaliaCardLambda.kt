package app.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Empty default content for [RendaliaCard].
 */
internal val RendaliaCardLambda: @Composable ColumnScope.() -> Unit = {}
