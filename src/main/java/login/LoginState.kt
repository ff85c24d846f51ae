package login

/** Which of the three forms the login screen shows. */
enum class LoginState {
    LOGIN,
    REGISTER,
    RESET,
}
