package app.youtube;

/**
 * Play or pause action for the video.
 */
public enum PlayAction {
    PLAY,
    PAUSE;

    /**
     * ENTRIES wraps values(), which lists constants in declaration order: PLAY, then PAUSE.
     */
    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
