/*
 * Converts a sync Language to app.user.Language through its internal constructor.
 */
package app.user

import app.sync.Language as SyncLanguage

internal fun SyncLanguage.toLanguage(): app.user.Language {
    return app.user.Language(this)
}
