/*
 * Renders the login screen and keeps its form state: username and password text, error flags and
 * messages for each field, password visibility and autofill markers, all held in remembered state.
 * On submit, a local check runs first: the username must match emailRegex or have come from
 * autofill, and then the password must not be empty. Only after that are both strings passed to
 * the caller's onSubmit. Results from the server arrive through state.error. One effect maps
 * credential and generic errors onto the field errors, while other error types become toast data
 * whose optional duration triggers a timed onToastDismissed call.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package login

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.component.LoadingIndicator
import app.component.RendaliaToast
import app.core.openUrl
import app.dialog.CheckWebViewJavascriptSupport as LoadingDialog
import app.dialog.autofill
import app.theme.brandPrimaryLinearGradient
import app.theme.primaryButtonTextStyle
import app.web.script.parseBoldTags
import app.webview.BuildConfig
import app.webview.R
import kotlinx.coroutines.delay

/**
 * The login screen UI for entering user credentials.
 *
 * Displays fields for username and password, handles validation and error display,
 * shows toasts for various login errors, and opens the sign-up page.
 *
 * @param isDark Whether the app is in dark theme.
 * @param modifier Optional layout modifier.
 * @param state The current [LoginUiState] to render.
 */
@Composable
fun LoginContent(
    isDark: Boolean,
    modifier: Modifier = Modifier,
    state: LoginUiState = LoginUiState(),
    onToastDismissed: () -> Unit = {},
    onSubmit: (String, String) -> Unit = { _, _ -> },
    onSignUpClick: () -> Unit = {},
    onForgotPasswordClick: () -> Unit = {},
) {

    // The error flags stay as MutableState holders rather than delegated vars because
    // CustomTextField receives the holders themselves as isError and reads them there.
    val passwordError = remember { mutableStateOf(false) }
    val emailError = remember { mutableStateOf(false) }

    // The text states are passed as holders to CustomTextField as value, and the autofill
    // callbacks below write into them directly.
    val password = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    // isEmail is only recomputed in the username field's onValueChange. Text written by the
    // autofill callback therefore leaves it unchanged, which is why onSubmit also accepts
    // usernameTouched.
    var isEmail by remember { mutableStateOf(false) }

    // usernameErrorMessage is written both by onSubmit and by the state.error effect, while
    // passwordErrorMessage is written only by onSubmit.
    var usernameErrorMessage by remember { mutableStateOf("") }
    var passwordErrorMessage by remember { mutableStateOf("") }

    val passwordVisible = remember { mutableStateOf(false) }

    // Set when a field was filled by autofill; typing into the field clears it.
    val usernameTouched = remember { mutableStateOf(false) }
    val passwordTouched = remember { mutableStateOf(false) }
    // context.getString is used instead of stringResource inside onSubmit and the LaunchedEffect,
    // because those run outside composition, where stringResource cannot be called.
    val context = LocalContext.current

    // Validates locally before anything reaches the caller. It returns at once while a login is
    // loading, so the IME Done action cannot resubmit even though the button is disabled.
    fun onSubmit() {
        if (state.loading) return
        // Every flag and message is cleared first so that leftovers from an earlier attempt or a
        // server error do not linger. At most one field ends up flagged per attempt, because the
        // branches below are exclusive.
        passwordError.value = false
        usernameErrorMessage = ""
        passwordErrorMessage = ""
        emailError.value = false
        // Example: typing "bob" leaves isEmail false and usernameTouched false, so only the email
        // error is set and the password is not checked. An autofilled username passes this check
        // even if it is not an email address.
        if (!isEmail && !usernameTouched.value) {
            emailError.value = true
            usernameErrorMessage = context.getString(R.string.error_invalid_email)
        } else if (password.value.isEmpty()) {
            passwordError.value = true
            passwordErrorMessage = context.getString(R.string.error_empty_password)
        } else {
            // The call with two arguments resolves to the onSubmit parameter, because this local
            // function takes none.
            onSubmit(username.value, password.value)
        }
    }

    // Read once here so it can serve as the effect key below.
    val error = state.error

    // Reruns only when state.error changes, so the same error arriving twice in a row does not
    // reapply the flags. Any other value, including null, sets both flags to false and clears the
    // username message.
    LaunchedEffect(error) {
        emailError.value = (state.error == ErrorType.LOGIN_ERROR_GENERIC
                || state.error == ErrorType.LOGIN_ERROR_INVALID_CREDENTIALS)
        passwordError.value = (state.error == ErrorType.LOGIN_ERROR_GENERIC
                || state.error == ErrorType.LOGIN_ERROR_INVALID_CREDENTIALS)
        // Only the username message is set for server errors. The password field is flagged red
        // but shows no text of its own.
        usernameErrorMessage = when (state.error) {
            ErrorType.LOGIN_ERROR_INVALID_CREDENTIALS -> context.getString(R.string.error_invalid_credentials)
            ErrorType.LOGIN_ERROR_GENERIC -> context.getString(R.string.error_generic)
            else -> ""
        }
    }

    // Recomputed on every recomposition from state.error. Error types not listed here, and the two
    // credential errors handled by the effect above, give null, so no toast is shown.
    val toast: ToastData? = when (state.error) {
        ErrorType.LOGIN_ERROR_NETWORK_UNAVAILABLE -> {
            ToastData(
                text = context.getString(R.string.error_network_unavailable).parseBoldTags(),
                icon = R.drawable.ic_youtube_notice,
                iconColor = MaterialTheme.colorScheme.error,
            )
        }

        // This is the only toast here with an action button and link. A duration of 10_000L
        // milliseconds means it is dismissed after ten seconds through the effect below.
        ErrorType.LOGIN_ERROR_USER_SUBSCRIPTION_EXPIRED -> {
            ToastData(
                text = context.getString(R.string.error_subscription_expired).parseBoldTags(),
                icon = R.drawable.ic_pro_crown,
                duration = 10_000L,
                buttonText = stringResource(R.string.subscription_expired_action),
                buttonLink = "https://www.app.example/pricing",
            )
        }

        // Shown for 5_000L milliseconds, after which the effect below reports the dismissal.
        ErrorType.LOGIN_ERROR_USER_NOT_ALPHA -> {
            ToastData(
                text = context.getString(R.string.error_user_not_alpha).parseBoldTags(),
                icon = R.drawable.ic_youtube_notice,
                iconColor = MaterialTheme.colorScheme.error,
                duration = 5_000L
            )
        }

        // No duration is passed for this toast or the next one, so whether they close on their own
        // depends on the ToastData default for duration. When that value is null, nothing here
        // calls onToastDismissed.
        ErrorType.LOGIN_ERROR_TOO_MANY_REQUESTS -> {
            ToastData(
                text = context.getString(R.string.error_too_many_requests).parseBoldTags(),
            )
        }

        ErrorType.LOGIN_ERROR_USER_EMAIL_NOT_VERIFIED -> {
            ToastData(
                text = context.getString(R.string.error_email_not_verified).parseBoldTags()
            )
        }
        else -> {
            null
        }
    }

    // Keyed on the toast value. If state.error changes before the delay ends, the old coroutine is
    // cancelled and its dismissal never fires. onToastDismissed is expected to clear the error so
    // that toast becomes null.
    LaunchedEffect(toast) {
        toast?.duration?.let {
            delay(it)
            onToastDismissed()
        }
    }

    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // Vertical scrolling keeps the form reachable when the keyboard or a small screen leaves
        // too little height for the centered column.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .align(Alignment.Center)
        ) {
            ScreenHead(
                modifier = Modifier,
                isDarkTheme = isDark
            )

            // The logo drawable follows isDark, the same flag passed to ScreenHead.
            Image(
                painter = painterResource(if (isDark) R.drawable.ic_logo_dark else R.drawable.ic_logo_light),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = stringResource(R.string.login_title),
                modifier = Modifier
                    .width(312.dp)
                    .align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineMedium,
            )

            Spacer(modifier = Modifier.height(16.dp))

            Column(
                modifier = Modifier.padding(horizontal = 24.dp),
            ) {
                // The autofill callback sets the text and marks the field as touched. Any later
                // keystroke goes through onValueChange, which recomputes isEmail and clears the
                // mark again.
                CustomTextField(
                    value = username,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .autofill(listOf(AutofillType.Username)) {
                            username.value = it
                            usernameTouched.value = true
                        },
                    label = stringResource(R.string.username_label),
                    onValueChange = {
                        isEmail = emailRegex.matches(it)
                        usernameTouched.value = false
                        true
                    },
                    isError = emailError,
                    errorMessage = usernameErrorMessage,
                    isTouched = usernameTouched,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                )

                Spacer(modifier = Modifier.height(8.dp))

                // The password field shares the autofill and touched pattern of the username
                // field, but it has no format check. onSubmit only tests that it is not empty.
                CustomTextField(
                    value = password,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .autofill(listOf(AutofillType.Password)) {
                            password.value = it
                            passwordTouched.value = true
                        },
                    label = stringResource(R.string.password_label),
                    onValueChange = {
                        passwordTouched.value = false
                        true
                    },
                    isError = passwordError,
                    errorMessage = passwordErrorMessage,
                    isTouched = passwordTouched,
                    visualTransformation = if (passwordVisible.value) {
                        // passwordVisible is flipped by PasswordVisibilityToggle in the trailing
                        // icon, which selects between plain text and masked text here.
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    trailingIcon = {
                        PasswordVisibilityToggle(passwordVisible)
                    },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSubmit() }),
                )

                Spacer(Modifier.height(16.dp))

                // The gradient is painted as a CircleShape background behind a transparent
                // container color, so the brand gradient shows through the button. Disabling it
                // while loading matches the guard in onSubmit.
                Button(
                    onClick = { onSubmit() },
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .background(brush = brandPrimaryLinearGradient(), shape = CircleShape)
                        .fillMaxWidth()
                        .height(40.dp),
                    enabled = !state.loading,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(vertical = 4.dp),
                ) {
                    // While loading, the label is replaced by the indicator inside the same 40.dp
                    // button, so the layout does not shift.
                    if (state.loading) {
                        LoadingIndicator(modifier = Modifier)
                    } else {
                        Text(
                            text = stringResource(R.string.login_button).uppercase(),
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
                        text = stringResource(R.string.sign_up_prompt),
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Spacer(Modifier.width(8.dp))

                    // The launcher's result callback is empty. It is only used to start the custom
                    // tab, and nothing is read back when it closes.
                    val launcher = rememberLauncherForActivityResult(
                        ActivityResultContracts.StartActivityForResult()
                    ) {}

                    // The action depends on BuildConfig.USE_WEB_SIGNUP. When it is true, the
                    // caller handles sign-up through onSignUpClick. Otherwise a custom tab opens
                    // the sign-up page directly.
                    ClickableText(
                        text = buildAnnotatedClickableText(stringResource(R.string.sign_up_link), "sign_up"),
                        modifier = Modifier,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            textDecoration = TextDecoration.Underline
                        ),
                        onClick = {
                            if (BuildConfig.USE_WEB_SIGNUP) {
                                onSignUpClick()
                            } else {
                                // Builds a plain CustomTabsIntent and sets its data URI before
                                // launching it through the remembered launcher.
                                val intent = CustomTabsIntent.Builder().build().intent.apply {
                                    data = Uri.parse("https://app.example/signup")
                                }
                                launcher.launch(intent)
                            }
                        }
                    )
                }

                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text(
                        text = stringResource(R.string.forgot_password_prompt),
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    Spacer(Modifier.width(8.dp))

                    // Password reset is fully delegated to onForgotPasswordClick, and the
                    // annotation tag is not inspected.
                    ClickableText(
                        text = buildAnnotatedClickableText(stringResource(R.string.reset_password_link), "reset"),
                        modifier = Modifier,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textDecoration = TextDecoration.Underline
                        ),
                        onClick = {
                            onForgotPasswordClick()
                        }
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
        }

        // During the exit animation toast is already null, which is why the text falls back to an
        // empty AnnotatedString and the icon to null.
        AnimatedVisibility(visible = toast != null) {
            // Insets padding keeps the toast clear of the system bars. The action opens buttonLink
            // with openUrl, and requireNotNull throws if the current toast has no link.
            RendaliaToast(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(WindowInsets.systemBars.asPaddingValues()),
                text = toast?.text ?: AnnotatedString(""),
                icon = if (toast?.icon == null) null else {
                    {
                        // iconColor, when set, is reused as the icon tint; otherwise the Icon
                        // uses its default tint.
                        if (toast.iconColor != null) {
                            Icon(
                                painter = painterResource(toast.icon),
                                contentDescription = null,
                                tint = toast.iconColor
                            )
                        } else {
                            Icon(
                                painter = painterResource(toast.icon),
                                contentDescription = null
                            )
                        }
                    }
                },
                actionLabel = toast?.buttonText,
                onAction = {
                    openUrl(context, requireNotNull(toast?.buttonLink))
                }
            )
        }
    }

    // Composed on every recomposition, outside the Box and independent of the login state.
    LoadingDialog()
}
