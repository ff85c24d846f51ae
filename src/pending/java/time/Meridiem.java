package time;

public enum Meridiem {
    AM,
    PM;

    /**
     * Built once from values() when the enum is first used.
     */
    private static final rj.a_2 LOOKUP = rj.b_2.a(values());
}
