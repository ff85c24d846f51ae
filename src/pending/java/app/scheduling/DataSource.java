package app.scheduling;

/**
 * values() order feeds entries below; reordering the constants changes that order.
 */
public enum DataSource {
    CACHE,
    SERVER,
    DEFAULT;

    private static final rj.a_2 entries = rj.b_2.a(values());
}
