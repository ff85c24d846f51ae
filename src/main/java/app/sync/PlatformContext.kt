/*
 * Pairs an application id with an untyped, nullable platform-specific context object.
 */
package app.sync

data class PlatformContext(
    val applicationId: String,
    val platformMiscContext: Any?,
)
