package app.webview

/** The build's flags (Android's build would generate this class). */
object BuildConfig {
    /** Sign-up goes to the app's own register form rather than the web page in a Custom Tab. */
    const val USE_WEB_SIGNUP = true
}
