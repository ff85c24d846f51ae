package app.asset;

/**
 * Subclasses supply the VfsFile that load returns.
 */
public abstract class ConfigSource {

    public abstract korlibs.io.file.VfsFile load();
}
