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
    private static final rj.a_2 ENTRIES = rj.b_2.a(values());
}
