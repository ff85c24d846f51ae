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
    private static final rj.a_2 ENTRIES = rj.b_2.a(values());
}
