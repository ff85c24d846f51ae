/*
 * Reads a core-database setting from CoreEnv once at class load; only a value equal to "true",
 * ignoring case, enables it, so "TRUE" enables and "yes" disables.
 */
package app.sync;

import kotlin.text.StringsKt;

public final class CoreDatabaseFlag {
    public static final CoreDatabaseFlag INSTANCE = new CoreDatabaseFlag();
    private static final boolean enabled = StringsKt.equals(CoreEnv.INSTANCE.getEnv("RENDALIA_CORE_DATABASE_ENABLED", "true"), "true", true);

    private CoreDatabaseFlag() {
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
