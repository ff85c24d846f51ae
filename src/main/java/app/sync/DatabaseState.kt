/*
 * Holds an import status and a database path, defaulting to Idle and "core.db".
 */
package app.sync

data class DatabaseState(val status: ImportState = ImportState.Idle, val path: String = "core.db")
