/*
 * Applies each Firebase auth change to the shared AccountManager while holding its mutex, so
 * overlapping changes run one after another. A signed-in user with the core database flag on gets
 * sync resumed, a new listener scope, database and dictionary setup, a fresh word status origin id
 * and sync listeners, while sign-out pauses sync and cancels that scope. Each of the three
 * branches then sets the ad-offer state and sends an authStateChange JSON message through the sync
 * service, true for a user and false for null.
 */
package app.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import dev.gitlive.firebase.auth.FirebaseUser
import kotlinx.datetime.Clock

/**
 * A null user emitted into this collector means signed out.
 */
class AuthStateHandler constructor(
    private val accountManager: AccountManager
) : FlowCollector<FirebaseUser?> {
    override suspend fun emit(auth: FirebaseUser?) {
        // Logged before taking the lock, so a delay until the next log line shows time spent
        // waiting on the mutex.
        accountManager.logger.d { "Entering auth state outside of lock" }

        accountManager.mutex.withLock {
            accountManager.logger.d { "Auth state changed" }

            accountManager.signedIn = false
            // Database, dictionary and listener setup only run when a user is present and
            // CoreDatabaseFlag.INSTANCE.isEnabled() is set. Otherwise a signed-in user only updates ad
            // offers and the sync message.
            if (auth != null && CoreDatabaseFlag.INSTANCE.isEnabled()) {
                accountManager.logger.i { "User is signed in as ${auth.email} with uid ${auth.uid}" }
                // Sync resumes here for a flagged sign-in; only the null branch pauses it.
                accountManager.syncer.unpause()

                // Create user listener scope before initializing the database
                accountManager.userListenerScope = CoroutineScope(
                    accountManager.context +
                            Job() +
                            accountManager.exceptionHandler
                )

                accountManager.logger.i { "Initializing database" }

                accountManager.db.openDatabaseFile(true)

                accountManager.logger.i { "Database initialized" }

                accountManager.dictionary.initialize()

                accountManager.logger.i { "Dictionary initialized" }

                accountManager.logger.d { "Setting up wordStatusOriginId" }
                // The id is the current epoch millisecond count as a decimal string, e.g. 1234567
                // ms gives "1234567", so each such sign-in gets a new value.
                accountManager.wordStatusOriginId =
                    Clock.System.now().toEpochMilliseconds().toString()

                accountManager.logger.d { "Setting up serverDatabaseChangeListener" }
                accountManager.setUpSyncListeners()

                accountManager.logger.d { "Setting up setupCollectDownloadMedia" }
                accountManager.setupCollectDownloadMedia()

                accountManager.logger.d { "after authCheckDone" }
                accountManager.adOffersState.value = true

                val syncService = accountManager.syncService
                // Listeners receive {"event":"authStateChange","result":true}, with result encoded
                // by the sync service's Json instance.
                syncService.sendMessage(buildJsonObject {
                    put("event", "authStateChange")
                    put("result", syncService.json.encodeToJsonElement(true))
                })
            } else if (auth != null) {
                accountManager.logger.i { "User is signed in as ${auth.email} with uid ${auth.uid}" }

                accountManager.logger.d { "after authCheckDone" }
                accountManager.adOffersState.value = true

                val syncService = accountManager.syncService
                syncService.sendMessage(buildJsonObject {
                    put("event", "authStateChange")
                    put("result", syncService.json.encodeToJsonElement(true))
                })
            } else {
                accountManager.logger.i { "Signing out, there will be another message when sign out is finished" }
                accountManager.syncer.pauseSync()

                accountManager.logger.v { "after syncer().pause()" }
                // Children are cancelled first, then the scope itself; with ?. both steps are
                // skipped when no scope exists. The cancelled scope stays assigned until a later
                // flagged sign-in replaces it.
                accountManager.userListenerScope?.coroutineContext?.cancelChildren()
                accountManager.userListenerScope?.cancel()
                accountManager.logger.v { "after userListenerScope?.cancel()" }

                accountManager.logger.i { "Sign out finished" }

                accountManager.adOffersState.value = false

                val syncService = accountManager.syncService
                syncService.sendMessage(buildJsonObject {
                    put("event", "authStateChange")
                    // Sign-out sends the same message shape with result false.
                    put("result", syncService.json.encodeToJsonElement(false))
                })
            }

            accountManager.signedIn = true

            if (accountManager.loading.value) {
                accountManager.logger.d { "Initialized" }
            }

            accountManager.loading.value = true
        }
    }
}
