package app.sync;

import qm.u_2;

public final class CoreDatabaseFlag {
    public static final CoreDatabaseFlag INSTANCE = new CoreDatabaseFlag();
    /**
     * Read once at class load with a default of "true"; later environment changes go unseen.
     */
    private static final boolean enabled = u_2.G(CoreEnv.INSTANCE.getEnv("RENDALIA_CORE_DATABASE_ENABLED", "true"), "true", true);

    private CoreDatabaseFlag() {
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
