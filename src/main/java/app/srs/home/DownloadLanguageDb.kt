/*
 * Imports the bundled SQLite word database for a language into the repository, using the stored
 * selected language when none is passed.
 */
package app.srs.home

import app.core.AppLogger
import app.user.Language
import app.web.script.assetExists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import java.io.IOException

internal class DownloadLanguageDb(private val viewModel: SrsHomeViewModel) {
    suspend fun downloadLanguage(scope: CoroutineScope, lang: Language?) {
        // Japanese and Korean codes become null here, so they are never imported; a null lang with
        // no stored selection also ends the call.
        val toContinue = with(viewModel) {
            lang ?: repository.getSelectedLanguage().first().getOrNull()
        }?.takeIf { !(it.code == "ja" || it.code == "ko") }
        if (toContinue != null) {
            // A missing asset is only logged, not thrown, so the caller carries on; code fr, for
            // example, looks for core/fr.sqlite.
            if (!viewModel.assetManager.assetExists(
                    "core/${toContinue.code}.sqlite"
                )
            ) {
                AppLogger.logException(
                    IOException(
                        "Language file not found in assets: ${toContinue.code}.sqlite"
                    )
                )
            } else {
                with(viewModel) { repository.importLanguage(toContinue) }
            }
        }
    }
}
