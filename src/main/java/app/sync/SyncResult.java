/*
 * Four outcomes of a sync attempt; entries wraps values() as Kotlin EnumEntries.
 */
package app.sync;

public enum SyncResult {
    SUCCESS,
    SHOULD_RETRY,
    NOT_RETRY,
    UNEXPECTED_FAILURE;

    private static final kotlin.enums.EnumEntries<SyncResult> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
