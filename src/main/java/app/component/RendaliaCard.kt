package app.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

/** A card of [shape] kept [screenPadding] away from the edges around it; [content] is its column. */
@Composable
fun RendaliaCard(
    modifier: Modifier = Modifier,
    shape: Shape,
    screenPadding: Dp,
    content: @Composable ColumnScope.() -> Unit = RendaliaCardSingletons.getLambda1(),
) {
    Card(modifier = modifier.padding(screenPadding), shape = shape, content = content)
}
