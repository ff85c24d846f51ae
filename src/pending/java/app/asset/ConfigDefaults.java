package app.asset;

import app.asset.n_2;

public abstract class ConfigDefaults {

    /**
     * Each call goes through n_2.c().a(); nothing is cached here.
     */
    public static final ui.f_2 defaultSettings() {
        return n_2.c().a();
    }
}
