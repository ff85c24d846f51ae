/*
 * Three padding modes, NONE, ZERO and SPACE, with no behavior attached.
 */
package time;

public enum Padding {
    NONE,
    ZERO,
    SPACE;

    private static final kotlin.enums.EnumEntries<Padding> LOOKUP = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
