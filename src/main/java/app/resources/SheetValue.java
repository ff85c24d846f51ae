/*
 * Five positions a sheet can rest in; entries wraps values() as a Kotlin EnumEntries list.
 */
package app.resources;

public enum SheetValue {
    Hidden,
    Expanded,
    PartiallyExpandedLevel3,
    PartiallyExpandedLevel2,
    PartiallyExpanded;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
