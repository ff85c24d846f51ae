/*
 * Three modes for choosing the next interval; entries wraps values() as EnumEntries.
 */
package app.scheduling;

public enum NextIntervalMode {
    ESTIMATE,
    NONE,
    PREVIOUS;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
