/*
 * While the dialog flag is set, shows a trailing clear icon whose action empties the URL text and
 * hides the dialog.
 */
package app.youtube

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun PlayerUrlDialogContent(
    showDialog: MutableState<Boolean>,
    urlText: MutableState<String>,
) {
    if (showDialog.value) {
        // remember keeps one lambda instance across recompositions.
        val onClear = remember { { clearUrlState(urlText, showDialog) } }
        ClearTextTrailingIcon(onClear)
    }
}

private fun clearUrlState(urlText: MutableState<String>, showDialog: MutableState<Boolean>) {
    urlText.value = ""
    showDialog.value = false
}
