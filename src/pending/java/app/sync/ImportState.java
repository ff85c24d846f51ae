package app.sync;

public enum ImportState {
    Idle,
    Initializing,
    Importing,
    DataMigrating,
    Ready;

    /**
     * values() order feeds entries; reordering the constants changes that order.
     */
    private static final rj.a_2 entries = rj.b_2.a(values());
}
