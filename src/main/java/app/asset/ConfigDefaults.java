package app.asset;

import korlibs.io.file.std.LocalVfsJvmKt;

public abstract class ConfigDefaults {

    /**
     * Each call goes through standardVfs.resourcesVfs; nothing is cached here.
     */
    public static final korlibs.io.file.VfsFile defaultSettings() {
        return LocalVfsJvmKt.getStandardVfs().getResourcesVfs();
    }
}
