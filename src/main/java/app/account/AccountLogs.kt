package app.account

import app.sync.CoreScope
import co.touchlab.kermit.Logger

/** The logger of the account and bridge calls. */
object AccountLogs {
    private val logger = Logger(CoreScope.loggerConfig(), "Account")

    fun logger(): Logger = logger
}
