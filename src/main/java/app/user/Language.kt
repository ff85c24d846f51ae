/*
 * Language built from a sync Language's code and displayName.
 */
package app.user

import app.sync.Language as SyncLanguage

data class Language(val code: String, val name: String) {

    internal constructor(language: SyncLanguage) : this(language.code, language.displayName)
}
