/*
 * Renders a password-reset form that collects an e-mail address and reports validation or server
 * errors under the field. The typed address, its validity flag, the error flag and the error text
 * are held in remembered state. The field's change callback re-checks the address against
 * emailPattern on each edit, and both the keyboard Done action and the button go through
 * handleSubmit. handleSubmit either raises the local error or passes the address to onSubmit. A
 * LaunchedEffect keyed on state.error copies the caller's reset error into the same error state,
 * and state.loading swaps the button label for a loading indicator.
 */
package login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.R
import app.component.LoadingIndicator as ComponentContainer
import app.theme.primaryButtonTextStyle
import app.theme.brandPrimaryLinearGradient
import login.buildAnnotatedClickableText as linkText
import login.emailRegex as emailPattern

@Composable
fun ResetContent(
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
    state: LoginUiState = LoginUiState(),
    onSubmit: (String) -> Unit = {},
    onLoginClick: () -> Unit = {},
) {
    // The typed address; the MutableState itself is handed to CustomTextField, and handleSubmit
    // reads email.value from it when submitting.
    val email = remember { mutableStateOf("") }
    // Holds the error message shown under the field, not the field's input; it is set by
    // handleSubmit and by the LaunchedEffect.
    val fieldValue = remember { mutableStateOf("") }

    // Starts false and is updated only in onValueChange, so submitting before any edit shows the
    // error.
    val isEmailValid = remember { mutableStateOf(false) }
    // Passed as the isError state object, so handleSubmit and the LaunchedEffect both drive the
    // field's error display through it.
    val showError = remember { mutableStateOf(false) }

    val context = LocalContext.current

    val focusManager = LocalFocusManager.current

    // Shows the validation error, or submits the e-mail and drops the keyboard focus.
    fun handleSubmit() {

        // Uses the flag cached at the last edit rather than matching email.value again here.
        if(!isEmailValid.value) {
            showError.value = true
            fieldValue.value = context.getString(R.string.reset_error_email)
        } else {
            // Focus is cleared only on a valid submit, so after an invalid entry the field keeps
            // focus for correction.
            onSubmit(email.value)
            focusManager.clearFocus()
        }
    }

    // Runs on first composition and again whenever state.error changes. RESET_ERROR turns the
    // error on with the reset message, and any other value clears both the flag and the text. That
    // also wipes a local validation error, but only at the moment state.error changes.
    LaunchedEffect(state.error) {
        showError.value = state.error == ErrorType.RESET_ERROR
        fieldValue.value = when (state.error) {
            ErrorType.RESET_ERROR -> context.getString(R.string.reset_error_email)
            else -> ""
        }
    }
    // Caps the content at 420dp wide on large screens, while narrower constraints from modifier
    // still apply.
    Box(
      modifier=modifier
        .widthIn(
            max = 420.dp
        )
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center)
        ) {
            ScreenHead(Modifier, isDarkTheme)
            // The logo asset follows isDarkTheme, and the null contentDescription marks it as
            // decorative for accessibility.
            Image(
                painter = if (isDarkTheme) {
                    painterResource(R.drawable.logo_dark)
                } else {
                    painterResource(R.drawable.logo_light)
                },
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
            ) {
                Text(
                    text = stringResource(R.string.reset_title),
                    modifier = Modifier
                        .width(312.dp)
                        .align(Alignment.CenterHorizontally),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(16.dp))
                Column(
                    modifier = Modifier.padding(horizontal = 24.dp)
                ) {
                    // The lambda recomputes isEmailValid from the new text on every change and
                    // returns true, leaving the error flag untouched until the next submit or
                    // state.error change.
                    CustomTextField(
                        value = email,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        label = stringResource(R.string.email_label),
                        onValueChange = {
                            isEmailValid.value = emailPattern.matches(it)
                            true
                        },
                        isError = showError,
                        errorMessage = fieldValue.value,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { handleSubmit() }
                        )
                    )
                    Spacer(Modifier.height(16.dp))
                    // The gradient is painted as a CircleShape background behind a transparent
                    // container so it shows through. Using the same shape for both keeps the
                    // gradient's outline matching the button's.
                    Button(
                        onClick = {
                            handleSubmit()
                        },
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .background(brandPrimaryLinearGradient(), CircleShape)
                            .fillMaxWidth()
                            .height(40.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(vertical = 4.dp)
                    ) {
                        // While loading, the indicator replaces the label, but onClick stays
                        // active, so handleSubmit can still fire.
                        if(state.loading) {
                            ComponentContainer(Modifier)
                        } else {
                            Text(
                                stringResource(R.string.reset_submit).uppercase(),
                                modifier = Modifier,
                                color = MaterialTheme.colorScheme.onPrimary,
                                style = primaryButtonTextStyle()
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        Text(
                            text = stringResource(R.string.remember_password),
                            modifier = Modifier,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.width(8.dp))
                        // The annotated text is built with the tag "login". The onClick ignores
                        // the tapped offset, so a tap anywhere on this text calls onLoginClick.
                        ClickableText(
                            text = linkText(stringResource(R.string.back_to_login), "login"),
                            modifier = Modifier,
                            style = MaterialTheme.typography.bodySmall.copy(
                                textDecoration = TextDecoration.Underline
                            ),
                            onClick = { onLoginClick() }
                        )
                    }
                }
            }
        }
    }
}
