/*
 * Four scaffold layout slots; entries wraps values() as a Kotlin EnumEntries list.
 */
package app.resources;

enum ScaffoldSlot {
    TopBar,
    Body,
    Sheet,
    Snackbar;

    private static final kotlin.enums.EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
