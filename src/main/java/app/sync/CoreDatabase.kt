/*
 * Manages one local database: its open, import, reset and delete steps, a readiness wait, and the
 * data migrations that run against it. Import and open progress is published through a state flow,
 * and readiness is a separate boolean flag that callers wait on. The migration names that are
 * needed, completed and required are kept in memory and saved in the deconjugation cache as
 * comma-joined names, then reloaded and merged on each check. A migration run pauses sync, runs
 * the work, records completion in the cache and sends started, completed or failed events through
 * the account manager.
 */
package app.sync

import co.touchlab.kermit.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class CoreDatabase(instance: ComponentScope, psc: PlatformContext?) : BaseRepository(instance) {

    private val stateFlow = MutableStateFlow(DatabaseState())

    /**
     * Is the same flow object as stateFlow, typed read-only, so readers see every status change
     * made below.
     */
    val readOnlyStateFlow = stateFlow as StateFlow<DatabaseState>

    private val busyFlag = MutableStateFlow(false)

    val busyFlow: StateFlow<Boolean> = busyFlag

    /**
     * Exposes the same flag as busyFlow, but writable; awaitDatabaseReady only returns once
     * something sets it to true.
     */
    val busyMutableFlow: MutableStateFlow<Boolean> = busyFlag

    private val opener = AndroidDatabase(this, psc?.platformMiscContext)

    /**
     * Base for queued one-off migrations; each instance starts waiting for the database and
     * records its start time as soon as it is constructed.
     */
    abstract class Migration(val database: CoreDatabase) {
        // The async starts at construction in the instance's coroutine context, so the wait for
        // readiness begins before run is called.
        val scope: Deferred<Database> = CoroutineScope(database.getInstance().coroutineContext).async {
            database.awaitDatabaseReady()
        }

        val startTime = database.nowMillis

        abstract suspend fun run()

        abstract suspend fun rollback()

        // Runs this migration right away through enqueueMigration and returns it so calls can be
        // chained.
        suspend fun enqueue(): Migration {
            database.enqueueMigration(this)
            return this
        }
    }

    private val finishedMigrations = mutableListOf<Migration>()

    private val pendingMigrations = mutableListOf<Migration>()

    private val neededMigrations: MutableSet<RelationKind> = mutableSetOf<RelationKind>()

    private val requestedMigrations: MutableSet<RelationKind> = mutableSetOf<RelationKind>()

    private val completedMigrations: MutableSet<RelationKind> = mutableSetOf<RelationKind>()

    private val logger = Logger(CoreScope.loggerConfig(), "Core - Database:")

    /**
     * Holds the last value handed out by nextUniqueTimestamp; it starts at zero, so the first call
     * returns the current time.
     */
    private var lastTimestamp: Long = 0

    val nowMillis: Long
        get() = Clock.System.now().toEpochMilliseconds()

    /**
     * Returns strictly increasing values even within one millisecond: if the last value was 1000
     * and now is still 1000, the result is 1001.
     */
    fun nextUniqueTimestamp(): Long {
        val now = nowMillis
        lastTimestamp = if (now > lastTimestamp) now else lastTimestamp + 1
        return lastTimestamp
    }

    /**
     * Merges the saved needed set with in-memory requests and writes the union back, so a request
     * survives a restart once saved.
     */
    private suspend fun refreshNeededMigrations() {
        val cache: DeconjugationCache = getDeconjugationCache()
        cache.recover {
            neededMigrations.clear()
            val fromCache = cache.loadMigrationNames("data_migrations_needed")
            neededMigrations.addAll(fromCache)
            neededMigrations.addAll(requestedMigrations)
            cache.saveMigrationSet("data_migrations_needed", neededMigrations)
        }
    }

    /**
     * Failure sends a migrationFailed event with the elapsed milliseconds and rethrows as
     * LearningException, so the completed event below is only sent on success; sync is unpaused in
     * both cases.
     */
    private suspend fun runMigration(name: RelationKind, migrate: suspend () -> Unit) {
        logger.i { "Performing $name migration" }
        val startTime = Clock.System.now()
        val migrationLog = mutableMapOf(
            "eventType" to "migrationStarted",
            "migrationName" to name.toString(),
            "migrationVersion" to Database.Schema.version.toInt().toString()
        )
        getInstance().accountManager.sendEvent("", "dataMigration", migrationLog)

        getSyncHelper().pauseSync()
        try {
            migrate()
            updateMigrationState(name)
            // Recomputes the requirement after the state update, which can flag REQUIRED again if
            // other migrations are still needed.
            getMigrationRequirement()
        } catch (e: Exception) {
            val failedMessage = migrationLog.toMutableMap()
            failedMessage["eventType"] = "migrationFailed"
            failedMessage["migrationDurationMs"] = (Clock.System.now() - startTime)
                .toString(DurationUnit.MILLISECONDS, 0)
            failedMessage["errorMessage"] = e.message ?: ""
            getInstance().accountManager.sendEvent("", "dataMigration", failedMessage)
            throw LearningException("Failed to complete $name data migration: ${e.stackTraceToString()}")
        } finally {
            getSyncHelper().unpause()
        }
        val completedMessage = migrationLog.toMutableMap()
        completedMessage["eventType"] = "migrationCompleted"
        completedMessage["migrationDurationMs"] = (Clock.System.now() - startTime)
            .toString(DurationUnit.MILLISECONDS, 0)
        getInstance().accountManager.sendEvent("", "dataMigration", completedMessage)
        logger.i { "Completed $name migration" }
    }

    /**
     * Stores the set as a comma-joined list of names; loadMigrationNames reverses this.
     */
    private suspend fun DeconjugationCache.saveMigrationSet(name: String, set: MutableSet<RelationKind>) {
        val listString = set.joinToString(separator = ",") {
            it.toString()
        }
        put(name, listString)
    }

    /**
     * Decides whether the card-word relation migration must be requested, and it only does so for
     * schema version 8 and above.
     */
    private suspend fun checkMigrationStatus() {
        if (Database.Schema.version < 8) return
        val hasCardWordRelations = getCardWordRelationMgr().loadCardWordCount() == true
        val cache = getDeconjugationCache()
        val completed = cache.loadMigrationNames("data_migrations_completed")
        val migrationCompleted = RelationKind.CardWordRelation in completed
        val hasCards = getCardManager().loadAll()
        val isForcePulledSync = getInstance().accountManager.isSyncing()

        logger.d {
            "Migration status: isForcePulled=$isForcePulledSync, hasCards=$hasCards, " +
                    "hasCardWordRelations=$hasCardWordRelations, migrationDone=$migrationCompleted"
        }

        // Without a running sync, existing cards and no completion record mean the migration is
        // requested. During a sync, the presence of relations decides between requesting it and
        // marking it done.
        if (!migrationCompleted && hasCards && !isForcePulledSync) {
            requestedMigrations.add(RelationKind.CardWordRelation)
        } else if (isForcePulledSync) {
            if (!hasCardWordRelations && hasCards) {
                requestedMigrations.add(RelationKind.CardWordRelation)
            } else if (hasCardWordRelations && hasCards) {
                updateMigrationState(RelationKind.CardWordRelation)
            }
        }
    }

    /**
     * Falls back to UP_TO_DATE when nothing is stored. A stored REQUIRED, or any needed migration,
     * makes the result REQUIRED and writes that value to the cache.
     */
    suspend fun getMigrationRequirement(): DataMigrationRequirement {
        checkMigrationStatus()
        refreshNeededMigrations()
        val cache = getDeconjugationCache()
        val migrationStatus = cache.getWithCacheFallback("data_migration_requirement")
        val migrationRequirement = if (migrationStatus != null) {
            DataMigrationRequirement.valueOf(migrationStatus)
        } else {
            DataMigrationRequirement.UP_TO_DATE
        }
        if (neededMigrations.isEmpty() && migrationRequirement != DataMigrationRequirement.REQUIRED) return migrationRequirement
        cache.saveEnum("data_migration_requirement", DataMigrationRequirement.REQUIRED)
        return DataMigrationRequirement.REQUIRED
    }

    /**
     * Takes pending migrations in order, oldest first. If run throws, the migration is already out
     * of the pending list and is not added to the finished list.
     */
    suspend fun takePendingMigration(): Migration? {
        if (pendingMigrations.isEmpty()) return null
        val migration = pendingMigrations.removeFirst()
        migration.run()
        finishedMigrations.add(migration)
        return migration
    }

    /**
     * Puts the rolled-back migration back at the front of the pending list, so the next
     * takePendingMigration runs it again.
     */
    suspend fun rollbackLastMigration(): Migration? {
        if (finishedMigrations.isEmpty()) return null
        val migration = finishedMigrations.removeLast()
        migration.rollback()
        pendingMigrations.add(0, migration)
        return migration
    }

    /**
     * Builds a progress value and hands it to the callback if one is given; totalSize is the list
     * size, or null without a list.
     */
    fun reportProgress(
        state: DataMigrationState, progress: Double,
        totalCards: List<*>? = null, onProgress: ((DataMigrationProgress) -> Unit)? = null
    ) {
        val migrationProgress = DataMigrationProgress(
            name = "Card-Word Relation Migration",
            state = state,
            progress = progress,
            totalSize = totalCards?.size?.toLong()
        )
        onProgress?.invoke(migrationProgress)
    }

    /**
     * Clears the pending list and runs only the new migration. Trimming one entry per call keeps
     * the finished history at 15 or fewer, because each call adds at most one.
     */
    suspend fun enqueueMigration(migration: Migration) {
        pendingMigrations.clear()
        pendingMigrations.add(migration)
        takePendingMigration()
        // Keep only the most recent finished migrations
        if (finishedMigrations.size > 15) {
            finishedMigrations.removeFirst()
        }
    }

    /**
     * Marks a migration as done: it is added to the saved completed set, removed from the saved
     * needed set and from the requests, and the requirement is reset to UP_TO_DATE.
     */
    private suspend fun updateMigrationState(kind: RelationKind) {
        val cache: DeconjugationCache = getDeconjugationCache()
        cache.recover {
            completedMigrations.clear()
            completedMigrations.addAll(cache.loadMigrationNames("data_migrations_completed"))
            completedMigrations.add(kind)
            cache.saveMigrationSet("data_migrations_completed", completedMigrations)
            cache.saveEnum("data_migration_requirement", DataMigrationRequirement.UP_TO_DATE)
            neededMigrations.clear()
            neededMigrations.addAll(cache.loadMigrationNames("data_migrations_needed"))
            neededMigrations.remove(kind)
            requestedMigrations.remove(kind)
            cache.saveMigrationSet("data_migrations_needed", neededMigrations)
        }
    }

    /**
     * Suspends until the flag is true, for up to 100 seconds. On timeout it fails with a login
     * message if awaitLoggedIn returns false, and with a generic timeout message otherwise.
     */
    suspend fun awaitDatabaseReady(): Database {
        val timeout = 100.seconds
        try {
            withTimeout(timeout) {
                busyFlow.first { it }
            }
        } catch (e: TimeoutCancellationException) {
            if (!getInstance().accountManager.awaitLoggedIn()) {
                error("Trying to use database before user is logged in. Timeout after $timeout")
            }
            error("Timeout waiting for database to be ready after $timeout")
        }
        return opener.driver2
    }

    suspend fun disconnect() {
        opener.deleteDatabaseFiles()
        getInstance().accountManager.setDebugMode(false)
    }

    /**
     * After the driver reset, the in-memory migration sets are emptied so the next check reloads
     * them from the cache.
     */
    suspend fun resetDatabase() {
        opener.resetDriver()
        refreshStateIdle()
    }

    private fun refreshStateIdle() {
        neededMigrations.clear()
        requestedMigrations.clear()
        completedMigrations.clear()
        stateFlow.update { current -> current.copy(status = ImportState.Idle) }
    }

    suspend fun initialize() {
        opener.unsupportedOperation()
    }

    suspend fun closeFiles(): ByteArray? {
        return opener.readDatabaseBytes()
    }

    /**
     * Moves the status from Importing to Ready around the write and turns debug mode on;
     * disconnect turns it off again.
     */
    suspend fun importDatabase(bytes: ByteArray) {
        stateFlow.update { current -> current.copy(status = ImportState.Importing) }
        opener.writeDatabaseBytes(bytes)
        getInstance().accountManager.setDebugMode(true)
        logger.d { "Database import finished." }
        stateFlow.update { current ->
            current.copy(status = ImportState.Ready)
        }
    }

    suspend fun openDatabaseFile(userScoped: Boolean = false, fileName: String? = null) {
        stateFlow.update { current ->
            current.copy(status = ImportState.Initializing)
        }
        // An explicit fileName wins. Otherwise a user-scoped open uses the uid property, so uid 42
        // gives "core_42.db", and the default is "core.db".
        val targetFile = fileName ?: if (userScoped) {
            val uid = getInstance().accountManager.getUserProperty("uid")
            "core_$uid.db"
        } else {
            "core.db"
        }
        opener.initialize(targetFile)
        stateFlow.update { current ->
            current.copy(status = ImportState.Ready)
        }
    }

    /**
     * Returns early if a migration is already running or nothing is needed. Before the run it
     * pulls, pushes, uploads a server backup and reports progress from 0.01 to 0.04.
     */
    suspend fun migrateData(onProgress: ((DataMigrationProgress) -> Unit)?) {
        if (stateFlow.value.status == ImportState.DataMigrating) {
            logger.d { "Data migration already in progress." }
            return
        } else if (neededMigrations.isEmpty()) {
            logger.i { "No pending data migrations to perform." }
            return
        }
        reportProgress(DataMigrationState.PREPARING, 0.01, onProgress = onProgress)
        getSyncHelper().pullSync()
        reportProgress(DataMigrationState.PREPARING, 0.02, onProgress = onProgress)
        getSyncHelper().pushSync(true)
        reportProgress(DataMigrationState.PREPARING, 0.03, onProgress = onProgress)
        logger.i { "Performing a database backup before starting the data migration process." }
        getSyncHelper().uploadServerBackup()
        reportProgress(DataMigrationState.PREPARING, 0.04, onProgress = onProgress)
        // The DataMigrating status is set inside the try, so the finally always returns the status
        // to Ready. Failures in the preparation steps above propagate without changing the status.
        try {
            stateFlow.update { current ->
                current.copy(status = ImportState.DataMigrating)
            }
            logger.d { "Starting the data migration process." }
            neededMigrations.forEach {
                when (it) {
                    RelationKind.CardWordRelation -> runMigration(it) {
                        getCardWordRelationMgr().migrateNotMigratedCards(onProgress)
                    }

                    // LegacyMigration is never run from here; reaching it aborts the whole run
                    // with this exception.
                    RelationKind.LegacyMigration -> throw LearningException("Legacy migration is only available manually.")
                }
            }
        } catch (e: Exception) {
            logger.d { "Failed to complete data migration: $e" }
            throw LearningException("Failed to complete data migration: ${e.stackTraceToString()}")
        } finally {
            stateFlow.update { current ->
                current.copy(status = ImportState.Ready)
            }
        }
    }

    /**
     * Clears both migration lists even when no block is given, and only then waits for readiness.
     */
    suspend fun awaitReadyThen(block: (suspend (Database) -> Unit)?) {
        finishedMigrations.clear()
        pendingMigrations.clear()
        if (block == null) return
        block(awaitDatabaseReady())
    }

    /**
     * Splits the saved list on commas; names that RelationKind.fromValue maps to null are dropped,
     * and a missing entry gives an empty set.
     */
    private suspend fun DeconjugationCache.loadMigrationNames(name: String): Set<RelationKind> {
        val savedEntries = getWithCacheFallback(name)
        return if (savedEntries != null) {
            savedEntries.split(",").mapNotNull {
                RelationKind.fromValue(it)
            }.toSet()
        } else {
            mutableSetOf()
        }
    }

    companion object
}
