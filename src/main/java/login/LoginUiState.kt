/*
 * Immutable login screen snapshot whose defaults give the LOGIN step, every flag false and error
 * set to ErrorType.NA.
 */
package login

data class LoginUiState(
    val state: LoginState = LoginState.LOGIN,
    val navigateToHome: Boolean = false,
    val navigateToBeldeRia: Boolean = false,
    val resent: Boolean = false,
    val registered: Boolean = false,
    val loading: Boolean = false,
    val error: ErrorType = ErrorType.NA,
    val errorMsg: String = ""
)
