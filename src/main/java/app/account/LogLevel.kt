package app.account

/** The lowest severity the app logs at; its name is handed to `app.sync.setLogLevel`. */
enum class LogLevel {
    VERBOSE,
}
