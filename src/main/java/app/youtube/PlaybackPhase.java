package app.youtube;

/**
 * Phases of the YouTube screen.
 */
public enum PlaybackPhase {
    ADDRESS,
    LOADING,
    PLAYBACK;

    /**
     * ENTRIES wraps values(), in declaration order: ADDRESS, LOADING, PLAYBACK.
     */
    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
