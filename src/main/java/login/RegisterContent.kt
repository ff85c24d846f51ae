/*
 * Builds the account-creation form: an email field, a password field, a confirmation field, a
 * submit button and a link back to sign-in. Edits and autofill keep three flags current: email
 * format valid, passwords equal, and canSubmit, which needs only all three fields to be non-empty.
 * On click, the button runs the format check and then the match check. Only when both pass does it
 * count the submit and pass email and password to onRegister. The result returns through uiState:
 * a LaunchedEffect turns REGISTER_ERROR into field highlights and a message, and uiState.loading
 * swaps the button label for a spinner.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.dialog.autofill
import app.component.LoadingIndicator as LoadingSpinner
import app.theme.disabledBrandLinearGradient
import app.theme.brandPrimaryLinearGradient
import app.theme.primaryButtonTextStyle
import app.webview.R
import login.CustomTextField as CustomTextFieldContent
import login.PasswordVisibilityToggle as PasswordTrailingIcon
import login.emailRegex as EMAIL_REGEX

/**
 * Register form for email/password account creation.
 */
@Composable
fun RegisterContent(
    isDarkTheme: Boolean,
    modifier: Modifier = Modifier,
    uiState: LoginUiState = LoginUiState(),
    onRegister: (String, String) -> Unit = { _, _ -> },
    onSignIn: () -> Unit = {},
) {
    // The three field values stay as MutableState objects, not delegated vars, because
    // CustomTextFieldContent receives the state itself as its value.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    // Message shown under the email field; it is set both by the effect below and by the
    // invalid-email branch of the click handler.
    var emailError by remember { mutableStateOf("") }
    // Message shown only under the password field, because the confirmation field is given no
    // errorMessage.
    var passwordError by remember { mutableStateOf("") }
    // Highlight flags are MutableState objects handed to the fields; passwordIsError is shared by
    // both password fields, so a mismatch or a register failure marks both.
    val emailIsError = remember { mutableStateOf(false) }
    val passwordIsError = remember { mutableStateOf(false) }
    // Shared by both password fields' trailing icons and transformations, so toggling either icon
    // reveals or hides both fields together.
    val showPassword = remember { mutableStateOf(false) }
    // Both validity flags start false, so a click before any edit reports an invalid email first.
    var emailFormatValid by remember { mutableStateOf(false) }
    var passwordsMatch by remember { mutableStateOf(false) }
    // True once all three fields are non-empty; format and match are not part of it. For example,
    // with email "a" and passwords "x" and "y" the button is enabled, and the first click only
    // reports the invalid email.
    var canSubmit by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // Counts the submits that reach onRegister, so the effect below runs again after each one.
    var submits by remember { mutableStateOf(0) }

    // Keyed on the error value and the submits, so the same error after a new submit shows again.
    // Any other error value clears the highlights and the email message, those of the checks below
    // included.
    LaunchedEffect(uiState.error, submits) {
        // The effect also runs on first composition, so a REGISTER_ERROR already present in
        // uiState is shown at once.
        emailIsError.value = uiState.error == ErrorType.REGISTER_ERROR
        passwordIsError.value = uiState.error == ErrorType.REGISTER_ERROR
        // context.getString is used because stringResource is composable and cannot be called
        // inside the effect; the register failure message goes under the email field only, while
        // both highlights are set.
        emailError =
            when (uiState.error) {
                ErrorType.REGISTER_ERROR -> context.getString(R.string.register_failed)
                else -> ""
            }
    }

    // Caps the form at 420dp wide while letting the caller's modifier size it below that.
    Box(
        modifier = modifier.widthIn(max = 420.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Receives the theme flag, as the logo below does, to pick its light or dark look.
            ScreenHead(
                modifier = Modifier,
                isDarkTheme = isDarkTheme,
            )
            
            // Logo
            Image(
                painter = painterResource(id = if (isDarkTheme) R.drawable.logo_dark else R.drawable.logo_light),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            
            Spacer(modifier = Modifier.height(16.dp))

            // The title width is 312dp, and its 16dp padding on each side leaves 280dp for the
            // centred text.
            Column(
                modifier = Modifier,
            ) {
                // Title
                Text(
                    modifier = Modifier
                        .width(312.dp)
                        .padding(horizontal = 16.dp)
                        .align(Alignment.CenterHorizontally),
                    text = stringResource(id = R.string.register_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Form
                Column(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Email Field
                    CustomTextFieldContent(
                        value = email,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .autofill(
                                autofillTypes = listOf(AutofillType.NewUsername),
                                onFill = {
                                    email.value = it
                                    emailFormatValid = it.matches(EMAIL_REGEX)
                                    canSubmit = confirmPassword.value.isNotEmpty() && password.value.isNotEmpty() && email.value.isNotEmpty()
                                },
                            ),
                        label = stringResource(id = R.string.email),
                        onValueChange = {
                            emailFormatValid = it.matches(EMAIL_REGEX)
                            canSubmit = confirmPassword.value.isNotEmpty() && password.value.isNotEmpty() && email.value.isNotEmpty()
                            true
                        },
                        isError = emailIsError,
                        errorMessage = emailError,
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Password Field
                    CustomTextFieldContent(
                        value = password,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .autofill(
                                autofillTypes = listOf(AutofillType.NewPassword),
                                onFill = {
                                    password.value = it
                                    passwordsMatch = password.value == confirmPassword.value
                                    canSubmit = confirmPassword.value.isNotEmpty() && password.value.isNotEmpty() && email.value.isNotEmpty()
                                },
                            ),
                        label = stringResource(id = R.string.password),
                        onValueChange = {
                            passwordsMatch = password.value == confirmPassword.value
                            canSubmit = confirmPassword.value.isNotEmpty() && password.value.isNotEmpty() && email.value.isNotEmpty()
                            true
                        },
                        isError = passwordIsError,
                        errorMessage = passwordError,
                        visualTransformation =
                            if (showPassword.value) {
                                // With showPassword set, the text is shown as typed; otherwise
                                // each character is masked.
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                        trailingIcon = { PasswordTrailingIcon(showPassword) },
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Confirm Password Field
                    CustomTextFieldContent(
                        value = confirmPassword,
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally),
                        label = stringResource(id = R.string.confirm_password),
                        onValueChange = {
                            passwordsMatch = password.value == confirmPassword.value
                            canSubmit = confirmPassword.value.isNotEmpty() && password.value.isNotEmpty() && email.value.isNotEmpty()
                            true
                        },
                        isError = passwordIsError,
                        visualTransformation =
                            if (showPassword.value) {
                                VisualTransformation.None
                            } else {
                                PasswordVisualTransformation()
                            },
                        trailingIcon = { PasswordTrailingIcon(showPassword) },
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Register Button
                    val registerButtonShape = CircleShape
                    // The gradient is drawn behind the button by this modifier, which is why the
                    // button's container colour is transparent below; a disabled button gets the
                    // disabled gradient at one third opacity.
                    val buttonModifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .background(
                                brush = if (canSubmit) brandPrimaryLinearGradient() else disabledBrandLinearGradient(),
                                shape = registerButtonShape,
                                alpha = if (canSubmit) 1f else 0.33f,
                            ).fillMaxWidth()
                            .height(40.dp)

                    // enabled follows canSubmit alone, so the button cannot be clicked until all
                    // three fields hold text.
                    Button(
                        modifier = buttonModifier,
                        enabled = canSubmit,
                        shape = registerButtonShape,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                        ),
                        contentPadding = PaddingValues(vertical = 4.dp),
                        onClick = {
                            when {
                                // The checks run in order and stop at the first failure, so a
                                // click with a bad email and mismatched passwords reports only the
                                // email. Neither failure branch changes submits, so the effect
                                // does not rerun and these messages remain until it does.
                                !emailFormatValid -> {
                                    emailIsError.value = true
                                    // Read through context for the same reason as in the effect:
                                    // this runs in a click lambda, outside composition.
                                    emailError = context.getString(R.string.invalid_email)
                                }

                                !passwordsMatch -> {
                                    passwordIsError.value = true
                                    passwordError = context.getString(R.string.passwords_do_not_match)
                                }

                                else -> {
                                    // Clears a mismatch message left from an earlier click. The
                                    // effect never sets or clears passwordError, so this is the
                                    // only place it is reset.
                                    passwordError = ""
                                    // Incremented before onRegister so the effect reruns even if
                                    // uiState.error keeps the same value. If it is still
                                    // REGISTER_ERROR from a previous attempt, the failure message
                                    // is shown again right away.
                                    submits++
                                    onRegister(email.value, password.value)
                                }
                            }
                        },
                    ) {
                        // Loading changes only the button's content; whether the button is enabled
                        // still depends on canSubmit alone.
                        if (uiState.loading) {
                            LoadingSpinner(modifier = Modifier)
                        } else {
                            // The label is uppercased in code, so the string resource can keep its
                            // normal casing.
                            Text(
                                modifier = Modifier,
                                color = MaterialTheme.colorScheme.onPrimary,
                                text = stringResource(id = R.string.register).uppercase(),
                                style = primaryButtonTextStyle(),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // Sign In Row
                    Row(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            modifier = Modifier,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            text = stringResource(id = R.string.sign_in_prompt),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The onClick lambda ignores the tapped offset and the "login" tag, so a
                        // tap anywhere on this text calls onSignIn.
                        ClickableText(
                            text = buildAnnotatedClickableText(text = stringResource(id = R.string.sign_in), tag = "login"),
                            modifier = Modifier,
                            style = MaterialTheme.typography.bodyMedium.copy(
                                textDecoration = TextDecoration.Underline,
                            ),
                            onClick = { onSignIn() },
                        )
                    }
                }
            }
        }
    }
}
