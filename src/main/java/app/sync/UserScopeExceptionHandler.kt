/*
 * Coroutine exception handler that logs any uncaught failure at error level as an exception in
 * userListenerScope and prints its stack trace, without rethrowing it.
 */
package app.sync

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class UserScopeExceptionHandler constructor(
    key: CoroutineExceptionHandler.Key,
    private val accountManager: AccountManager
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        accountManager.logger.e { "Exception in userListenerScope: $exception" }
        exception.printStackTrace()
    }
}
