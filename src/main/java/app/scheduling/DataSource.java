/*
 * Tags where data came from with three choices; entries wraps values() for Kotlin.
 */
package app.scheduling;

public enum DataSource {
    CACHE,
    SERVER,
    DEFAULT;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
