/*
 * Draws a toast as a rounded card. An optional icon and the annotated message sit in one row.
 * Below it, an optional full-width button shows the action label through ToastButtonContent and
 * calls onAction when pressed. The button appears only when actionLabel is non-null, so onAction
 * alone has no visible effect.
 */
package app.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
fun RendaliaToast(
    modifier: Modifier = Modifier,
    text: AnnotatedString,
    icon: (@Composable () -> Unit)? = null,
    actionLabel: String? = null,
    onAction: () -> Unit = { },
) {
    // The caller's modifier goes to the card itself, which gets 20.dp rounded corners and a
    // screenPadding of 3.dp.
    RendaliaCard(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        screenPadding = 3.dp,
    ) {
        Column {
            Row {
                Spacer(Modifier.width(8.dp))
                // Without an icon, the text starts 16.dp in, from the 8.dp spacer plus its own
                // 8.dp start padding.
                icon?.let {
                    Box(modifier = Modifier.padding(start = 4.dp, top = 12.dp)) { it.invoke() }
                }
                // The text is centred vertically in the row, while the icon box is pushed down by
                // 12.dp.
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(start = 8.dp, top = 10.dp, end = 16.dp)
                        .align(Alignment.CenterVertically),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            actionLabel?.let {
                Button(
                    onClick = onAction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 18.dp, top = 8.dp, end = 18.dp)
                        .height(32.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                ) {
                    ToastButtonContent(modifier = Modifier, text = it)
                }
            }
            // The 10.dp bottom gap is always added, whether or not the button is shown.
            Spacer(Modifier.height(10.dp))
        }
    }
}
