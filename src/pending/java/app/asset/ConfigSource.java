package app.asset;

/**
 * Subclasses supply the ui.f_2 that load returns.
 */
public abstract class ConfigSource {

    public abstract ui.f_2 load();
}
