/*
 * Five import states; entries wraps values() as typed Kotlin EnumEntries.
 */
package app.sync;

public enum ImportState {
    Idle,
    Initializing,
    Importing,
    DataMigrating,
    Ready;

    private static final kotlin.enums.EnumEntries<ImportState> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
