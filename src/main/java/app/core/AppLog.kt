package app.core

import app.sync.CoreScope
import co.touchlab.kermit.Logger

/** The app-wide logger of the screens. */
val logger: Logger = Logger(CoreScope.loggerConfig(), "App")

fun logger(): Logger = logger
