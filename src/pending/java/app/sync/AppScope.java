package app.sync;

import um.f1_2;
import um.l0_2;

public abstract class AppScope {
    /**
     * Created once at class load and shared by every caller of getScope.
     */
    private static final l0_2 scope = f1_2.b();

    public static final l0_2 getScope() {
        return scope;
    }
}
