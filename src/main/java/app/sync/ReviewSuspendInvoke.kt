/*
 * Calls the suspending function with the request context and returns its result.
 */
package app.sync

internal suspend fun <T> ReviewSuspendInvoke(
    fn: suspend (RequestContext) -> T,
    requestContext: RequestContext
): T {
    return fn(requestContext)
}
