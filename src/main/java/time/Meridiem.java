/*
 * Two constants, AM and PM, used as Clock's meridiem value.
 */
package time;

public enum Meridiem {
    AM,
    PM;

    private static final kotlin.enums.EnumEntries<Meridiem> LOOKUP = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
