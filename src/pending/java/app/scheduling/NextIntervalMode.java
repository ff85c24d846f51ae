package app.scheduling;

/**
 * values() order feeds entries below; reordering the constants changes that order.
 */
public enum NextIntervalMode {
    ESTIMATE,
    NONE,
    PREVIOUS;

    private static final rj.a_2 entries = rj.b_2.a(values());
}
