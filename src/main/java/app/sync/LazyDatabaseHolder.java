package app.sync;

public final class LazyDatabaseHolder extends ComponentScope {
    private final kotlin.Lazy lazyDatabase;

    public LazyDatabaseHolder(final PlatformContext context) {
        super(context);

        // getDeconjugationCache and both syncers are reached only when this lambda runs, not when it is
        // created.
        lazyDatabase = kotlin.LazyKt.lazy(() -> new OfflineFirstFileSyncer(context, new RemoteFileSyncer(this), getDeconjugationCache()));
    }

    @Override
    public FileSyncer getFileSyncer() {
        return (FileSyncer) lazyDatabase.getValue();
    }
}
