package app.sync;

public final class LazyDatabaseHolder extends ComponentScope {
    private final kj.n_2 lazyDatabase;

    public LazyDatabaseHolder(final PlatformContext context) {
        super(context);

        // getKeyManager and both syncers are reached only when this lambda runs, not when it is
        // created.
        lazyDatabase = kj.o_2.b(() -> new OfflineFirstFileSyncer(context, new RemoteFileSyncer(this), getKeyManager()));
    }

    @Override
    public FileSyncer getFileSyncer() {
        return (FileSyncer) lazyDatabase.getValue();
    }
}
