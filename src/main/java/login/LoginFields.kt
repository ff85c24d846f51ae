package login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import app.dialog.SystemUiColor

/** What the login, register and reset forms accept as an e-mail address. */
val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

/** The top of each form: the system bars follow the theme, and the form starts below the status bar. */
@Composable
fun ScreenHead(modifier: Modifier = Modifier, isDarkTheme: Boolean) {
    SystemUiColor(isDarkTheme)
    Spacer(modifier.windowInsetsTopHeight(WindowInsets.statusBars))
}

/**
 * A form field over [value]. Each edit is stored first, then handed to [onValueChange]; when that
 * answers true the field's error mark is cleared. [isTouched] (filled by autofill) tints the field.
 */
@Composable
fun CustomTextField(
    value: MutableState<String>,
    modifier: Modifier = Modifier,
    label: String,
    onValueChange: (String) -> Boolean = { true },
    isError: MutableState<Boolean> = remember { mutableStateOf(false) },
    errorMessage: String = "",
    isTouched: MutableState<Boolean> = remember { mutableStateOf(false) },
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value.value,
        onValueChange = {
            value.value = it
            if (onValueChange(it)) isError.value = false
        },
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        isError = isError.value,
        supportingText = if (errorMessage.isEmpty()) null else { { Text(errorMessage) } },
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon,
        singleLine = true,
        colors = if (isTouched.value) {
            OutlinedTextFieldDefaults.colors(unfocusedContainerColor = MaterialTheme.colorScheme.secondaryContainer)
        } else {
            OutlinedTextFieldDefaults.colors()
        },
    )
}

/** The password field's show/hide switch. */
@Composable
fun PasswordVisibilityToggle(visible: MutableState<Boolean>) {
    TextButton(onClick = { visible.value = !visible.value }) {
        Text(if (visible.value) "Hide" else "Show")
    }
}

/** [text] as a link, carrying [tag] as its annotation. */
@Composable
fun buildAnnotatedClickableText(text: String, tag: String): AnnotatedString = buildAnnotatedString {
    pushStringAnnotation(tag = tag, annotation = tag)
    withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append(text) }
    pop()
}
